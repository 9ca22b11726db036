/*
 * Decides whether an activity is visibly running and whether it hosts a React root view, and lets
 * callers re-check when its layout changes. hasStartedActivity reads process-wide state, while
 * isActivityStarted checks one activity through its lifecycle or, if it has none, through its
 * window. hasReactRootView walks the decor view tree. watchGlobalLayout returns a remover that
 * must be called to detach both listeners.
 */
package com.dordaren

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.facebook.react.ReactRootView

/** True when the process lifecycle is at least STARTED; false if it cannot be read. */
fun hasStartedActivity(): Boolean =
  runCatching {
    // Any exception while reading the process lifecycle yields false, so the gate stays closed.
    ProcessLifecycleOwner.get()
      .lifecycle
      .currentState
      .isAtLeast(Lifecycle.State.STARTED)
  }.getOrDefault(false)

/**
 * True when [activity] is alive and at least STARTED. Activities without a
 * lifecycle fall back to [windowShown].
 */
fun isActivityStarted(
  activity: Activity,
  windowShown: (Activity) -> Boolean = ::isWindowShown,
): Boolean {
  // Checked first, so a finishing activity reports false even while its lifecycle still says
  // STARTED.
  if (activity.isFinishing || activity.isDestroyed) return false
  // Activities that are not LifecycleOwners use the injected windowShown check, which defaults to
  // isWindowShown.
  val owner = activity as? LifecycleOwner ?: return windowShown(activity)
  return runCatching {
    owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
  }.getOrDefault(false)
}

internal fun isWindowShown(activity: Activity): Boolean {
  // peekDecorView does not create the decor view, so an activity with no decor view yet counts as
  // not shown.
  val view = activity.window?.peekDecorView() ?: return false
  return view.isAttachedToWindow && view.windowVisibility == View.VISIBLE
}

internal fun hasReactRootView(activity: Activity): Boolean {
  val view = activity.window?.peekDecorView() ?: return false
  return containsReactRootView(view)
}

/** Depth-first search for a [ReactRootView] in the view hierarchy. */
private fun containsReactRootView(view: View): Boolean =
  when (view) {
    is ReactRootView -> true
    is ViewGroup -> (0 until view.childCount).any { containsReactRootView(view.getChildAt(it)) }
    else -> false
  }

/**
 * Calls [onLayout] on every global layout and window focus change of the
 * activity's decor view. Returns a function that removes both listeners.
 */
internal fun watchGlobalLayout(
  activity: Activity,
  onLayout: () -> Unit,
): () -> Unit {
  // Without a window there is nothing to observe, so a no-op remover is returned.
  val decorView = activity.window?.decorView ?: return {}
  val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { onLayout() }
  val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { onLayout() }
  decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
  decorView.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
  return {
    // Each removal is guarded on its own, so a failure removing one listener still lets the other
    // be removed.
    runCatching { decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener) }
    runCatching { decorView.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener) }
  }
}
