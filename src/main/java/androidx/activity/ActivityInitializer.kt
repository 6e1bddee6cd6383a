/*
 * Produces one of several activity-scoped objects each time it is invoked as a function, chosen by
 * kind. Kind 0 reports the activity as fully drawn, and kind 1 builds a FullyDrawnReporter whose
 * callback is another instance with kind 0. Kind 2 builds the back-press dispatcher, and any other
 * kind fetches or creates the SavedStateHandlesVM held in the owner's ViewModelStore. Kinds 0 to 2
 * cast the owner to ComponentActivity, so they throw ClassCastException for any other owner.
 */
package androidx.activity

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactory
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.ViewModelInitializer

class ActivityInitializer(
    @JvmField val source: ViewModelStoreOwner,
    @JvmField val kind: Int
) : () -> Any? {

    override fun invoke(): Any? = when (kind) {
        0 -> (source as ComponentActivity).reportFullyDrawn()
        1 -> {
            val activity = source as ComponentActivity
            // The reporter runs its callback through the activity's executor, and that callback
            // re-enters invoke with kind 0, which calls reportFullyDrawn.
            FullyDrawnReporter(activity.mReportFullyDrawnExecutor, ActivityInitializer(activity, 0) as () -> Unit)
        }
        2 -> {
            val activity = source as ComponentActivity
            // With no enabled callback, back finishes the activity, as the platform's default
            // Activity.onBackPressed does (ComponentActivity's super call is not reachable here).
            val dispatcher = OnBackPressedDispatcher { activity.finishAfterTransition() }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Lifecycle observers must be added on the main thread, so a call from another
                // thread posts the registration to the main looper; the dispatcher is still
                // returned at once, before the observer exists.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    Handler(Looper.getMainLooper()).post { activity.lifecycle.addObserver(backInvokerObserver(dispatcher, activity)) }
                } else {
                    activity.lifecycle.addObserver(backInvokerObserver(dispatcher, activity))
                }
            }
            dispatcher
        }
        else -> {
            val initializers = ArrayList<ViewModelInitializer<*>>()
            initializers.add(ViewModelInitializer(SavedStateHandlesVM::class.java) { SavedStateHandlesVM() })
            val factory = InitializerViewModelFactory(*initializers.toTypedArray())
            val store = source.viewModelStore
            val extras = if (source is HasDefaultViewModelProviderFactory) source.defaultViewModelCreationExtras else CreationExtras.Empty
            val key = "androidx.lifecycle.internal.SavedStateHandlesVM"
            val existing = store[key]
            // isInstance is false for null, so a missing entry, or an entry of another type under
            // the same key, leads to creating a fresh instance.
            if (SavedStateHandlesVM::class.java.isInstance(existing)) {
                existing as SavedStateHandlesVM
            } else {
                val creationExtras = MutableCreationExtras(extras)
                // The factory receives the store key along with the owner's default extras, or
                // with none when the owner has no default factory.
                creationExtras[ViewModelProvider.NewInstanceFactory.VIEW_MODEL_KEY] = key
                val created = try {
                    factory.create(SavedStateHandlesVM::class.java, creationExtras)
                } catch (e: AbstractMethodError) {
                    throw UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.")
                }
                // Storing under the same key makes the next call with this owner take the reuse
                // branch and return this same instance.
                store.put(key, created)
                created
            }
        }
    }

    /**
     * Once the activity is created, the dispatcher takes over the activity's OnBackInvokedDispatcher
     * (API 33+), so system back gestures reach its callbacks.
     */
    private fun backInvokerObserver(dispatcher: OnBackPressedDispatcher, activity: ComponentActivity) =
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_CREATE) {
                dispatcher.setOnBackInvokedDispatcher(activity.onBackInvokedDispatcher)
            }
        }
}
