/*
 * Holds the fields of a custom ad; each one starts as an empty string.
 */
package com.alvara

class CustomNative{
    var image:String = ""
    var title:String = ""
    var desc:String = ""
    var buttonText:String = ""
    var url:String = ""
}
