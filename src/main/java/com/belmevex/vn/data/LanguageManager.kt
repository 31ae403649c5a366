/*
 * Keeps one shared current language and a table that maps each text key to one string per
 * language; get uses the current language's index to choose the string.
 */
package com.belmevex.vn.data

object LanguageManager {
    enum class LanguageType {
        CHT {
            override fun index(): Int = 0
        },
        ENU {
            override fun index(): Int = 1
        },
        VN {
            override fun index(): Int = 2
        };

        abstract fun index(): Int
    }

    @JvmStatic
    var currentLanguage = LanguageType.ENU
        set(value) {
            // Setting the language it already has prints nothing.
            if (value != field) {
                println("Current language changed to $value")
                field = value
            }
        }

    val data = hashMapOf(
        "SliderVideos" to arrayOf("影像輪播", "Camera video cycling", "Băng chuyền video"),
        "Sampler" to arrayOf("Sampler", "Sampler", "Sampler"),
        "Dismiss" to arrayOf("DismissCHT", "Dismiss", "Bỏ qua")
    )

    @JvmStatic
    fun get(key: String): String? = try {
        // A missing key gives null; for example, "Dismiss" with VN (index 2) gives "Bỏ qua".
        data[key]?.get(currentLanguage.index())
    }catch (err: Exception) {
        err.printStackTrace()
        null
    }
}
