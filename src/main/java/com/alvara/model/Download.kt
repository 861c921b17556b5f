/*
 * Serializable download entry; length can only be changed inside this class.
 */
package com.alvara.model

import java.io.Serializable

class Download : Serializable {

    val title: String = ""
    val url: String = ""
    var download: Boolean = false
    val fileName: String = ""
    var length: Long = 0L
        private set

}
