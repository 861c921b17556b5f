/*
 * Serializable wrapper around a single url string, empty by default.
 */
package com.alvara.model

import java.io.Serializable

class Image : Serializable {

    val url: String = ""

}
