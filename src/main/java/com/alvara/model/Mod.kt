/*
 * Serializable record for one listing entry, with optional image and download lists and string
 * fields that default to empty; imageUrl builds the image address from image and url.
 */
package com.alvara.model

import java.io.Serializable

class Mod : Serializable {

    var images: ArrayList<Image>? = null
    var downloads: ArrayList<Download>? = null

    val imageUrl: String
        get() {
            return if (url.contains("custom.mod") || image.contains("https:/")) {
                image
            } else {
                "https:/$image"
            }
        }

    var title: String = ""

    var image: String = ""

    var category: String = ""

    var fav: Boolean = false

    var position: Int = 0

    var post: String = ""

    var views: String = ""
    var rates: String = ""
    var patch: String = ""

    var type: String = ""

    var cookie: String = ""

    var support: String = ""

    var url: String = ""
    var text: String? = null

}
