/*
 * Holds a url, name and icon string, each empty by default.
 */
package com.alvara.model

class Apk {

    var url: String = ""
    var name: String = ""
    var icon: String = ""

}
