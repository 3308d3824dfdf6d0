/*
 * Minimal subclasses of the MVP base, used by the activity and fragment tests. Each override only
 * appends its name to calls, so a test can compare the exact order in which the base invoked them.
 * SamplePresenter records every lifecycle event it is given and owns a SampleModel, whose
 * destroyed flag shows that the presenter tore it down.
 */
package com.dorviza.niua.mvp.base

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/** Test-only screens on the MVP base; each records what the base calls on it. */
class SampleModel : IModel {
    var destroyed = false
    override fun onDestroy() { destroyed = true }
}

/**
 * model defaults to a fresh SampleModel, which tests reach through presenter.model.
 */
class SamplePresenter(view: IView, val model: SampleModel = SampleModel()) : BasePresenter<IView, SampleModel>(view, model) {
    val events = mutableListOf<Lifecycle.Event>()
    override fun onLifecycleChanged(owner: LifecycleOwner, event: Lifecycle.Event) { events += event }
}

class SampleActivity : BaseInjectActivity<SamplePresenter>(), IView {
    val calls = mutableListOf<String>()
    override fun initVariables() { calls += "initVariables" }
    override fun initViews(savedInstanceState: Bundle?) { calls += "initViews" }
    override fun loadDataOnCreate() { calls += "loadDataOnCreate" }
    override fun loadDataOnResume() { calls += "loadDataOnResume" }
}

class SampleFragment : BaseInjectFragment<SamplePresenter>(), IView {
    val calls = mutableListOf<String>()
    /**
     * A platform layout is enough, since the fragment shows nothing of its own.
     */
    override fun getLayoutResId() = android.R.layout.simple_list_item_1
    override fun initUI() { calls += "initUI" }
    override fun loadDataOnCreate() { calls += "loadDataOnCreate" }
    override fun loadDataOnResume() { calls += "loadDataOnResume" }
    override fun onVisible() { calls += "onVisible" }
    override fun onInVisible() { calls += "onInVisible" }
}
