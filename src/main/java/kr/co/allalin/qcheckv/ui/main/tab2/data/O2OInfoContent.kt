/*
 * Keeps entered O2O form values in one shared object, cleared by init() and checked by isO2O().
 */
package kr.co.allalin.qcheckv.ui.main.tab2.data

object O2OInfoContent {
    var sellingNumber = ""
    var name = ""
    var email = ""
    var phoneNumber = ""
    var hopePrice = ""

    fun init() {
        sellingNumber = ""
        name = ""
        email = ""
        phoneNumber = ""
        hopePrice = ""
    }

    fun isO2O(): Boolean{
        // sellingNumber is left out of this check, so it may stay empty.
        return name != "" && email != "" && phoneNumber != "" && hopePrice != ""
    }

    fun isO2oValue(): String{
        return if (isO2O()) "Y" else "N"
    }
}
