/*
 * Gives every subclass its own REST provider, plus a local database provider built from the
 * context passed in.
 */
package com.alvara

import android.content.Context
import androidx.lifecycle.ViewModel
import com.alvara.db.LocalProvider
import com.alvara.rest.RestProvider

open class BaseViewModel(context: Context) : ViewModel(){
    var restProvider = RestProvider()
    var dbProvider = LocalProvider(context)
}
