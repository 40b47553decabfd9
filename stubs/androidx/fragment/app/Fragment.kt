// Stand-in for the AndroidX fragment library's classes under the short names the app's build gave them.
package androidx.fragment.app

import android.app.SharedElementCallback
import android.view.View

open class Fragment {
    private var enterCallback: SharedElementCallback? = null

    fun setEnterSharedElementCallback(callback: SharedElementCallback?) {
        enterCallback = callback
    }

    fun getEnterTransitionCallback(): SharedElementCallback? = enterCallback
}

// An operation on fragment c; complete once each of its effects is.
class G0_2(val c: Fragment) {
    val effects: MutableSet<Any> = mutableSetOf()
    val isComplete: Boolean
        get() = effects.isEmpty()

    fun c(effect: Any) {
        effects.remove(effect)
    }
}

class AnimationInfo(val a: G0_2)

// An animation effect of operation c.a.
class e_2(operation: G0_2) {
    val c = AnimationInfo(operation)

    init {
        operation.effects.add(this)
    }
}

// A transition effect: o tells whether it pops; the entering side's shared-element views by name.
class n_2(val o: Boolean, val enteringSharedElements: Map<String, View>)
