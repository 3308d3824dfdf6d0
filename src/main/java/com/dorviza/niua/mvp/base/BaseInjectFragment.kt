/*
 * Base fragment that injects its presenter with Dagger on attach, binds it to the fragment
 * lifecycle, and runs hooks in the order: inflate getLayoutResId, initUI, initData,
 * loadDataOnCreate once, then loadDataOnResume on each resume. Three flags track resume state, the
 * user-visible hint and derived visibility. They let onVisible and onInVisible fire only while
 * resumed, and each call passes the same hint to one child fragment. Lifecycle and visibility
 * events are also forwarded to FragmentTrackHelper.
 */
package com.dorviza.niua.mvp.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.dorviza.niua.utils.Utils
import com.dorviza.niua.utils.bindLifecycle
import com.dorviza.niua.utils.getMenuVisibleFragment
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper
import com.uber.autodispose.AutoDisposeConverter
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import timber.log.Timber

abstract class BaseInjectFragment<P : IPresenter> : Fragment() {

    /**
     * @description 给子类使用的context，不用写if...else.避免出现空指针
     */
    override fun getContext(): Context? {
        // When the fragment is detached, this returns the application from Utils instead of null.
        return super.getContext() ?: Utils.getApp()
    }


    //标志fragment是否真正可见(用于懒加载)
    private var isVisibleInViewPager = false

    //标志fragment的用户可见值
    private var isVisibleToUser = false

    //标志fragment是否处于resume
    private var isActive = false

    @set:Inject
    var presenter: P? = null
    private var firstLoad = true

    override fun onAttach(context: Context) {
        //执行依赖注入的报错可以在try..catch...中捕获但不进行操作，不影响程序中的运行但也会失去注入的功能
        try {
            // Called before super.onAttach. A failure leaves presenter null, so
            // initLifecycleObserver does nothing.
            AndroidSupportInjection.inject(this)
        }catch (e:java.lang.IllegalArgumentException){
            Timber.v("inject fail because: ${e.message}")
        }catch (e:Exception){
            e.printStackTrace()
        }

        super.onAttach(context)
    }
    /**
     * 返回页面的layout资源
     * @return
     */
    abstract fun getLayoutResId(): Int
    /**
     * 初始化UI 在onViewCreated中进行
     */
    abstract fun initUI()

    open fun initData(savedInstanceState: Bundle?){}

    open fun loadDataOnCreate(){}

    open fun loadDataOnResume(){}

    /**
     * 当fragment变得可见
     */
    open fun onVisible(){}
    /**
     * 当fragment变得不可见时
     */
    open fun onInVisible(){}



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view =
            inflater.inflate(getLayoutResId(), container, false)//将layout转为view
        // Registers on the fragment lifecycle, not the view's. A repeat call after the view is
        // recreated adds the same presenter again, which LifecycleRegistry ignores.
        initLifecycleObserver(lifecycle)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
        FragmentTrackHelper.onFragmentViewCreated(this,view,savedInstanceState)
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after initUI, because onViewCreated precedes onActivityCreated.
        initData(savedInstanceState)
    }
    private fun initLifecycleObserver(lifecycle: Lifecycle) {
        with(presenter){
            this?.let {
                it.setLifecycleOwner(this@BaseInjectFragment)
                lifecycle.addObserver(it)//将presenter于domain 存活周期管理中绑定
            }
        }
    }

    override fun onResume() {
        isActive = true
        super.onResume()
        if (firstLoad){
            firstLoad = false
            loadDataOnCreate()
        }
        loadDataOnResume()
        // Handles a hint set before resume: setUserVisibleHint(true) while paused only stores the
        // flag, and this call then fires onVisible. It fires again on every later resume while the
        // hint stays true.
        if (isVisibleToUser){
            tryToSetVisible()
        }
        FragmentTrackHelper.trackFragmentResume(this)
    }

    override fun onPause() {
        isActive = false
        super.onPause()
        FragmentTrackHelper.trackFragmentPause(this)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        // While paused only the flag changes. A false hint while resumed always calls onInVisible,
        // even if onVisible never ran.
        if (isActive){
            if (isVisibleToUser){
                tryToSetVisible()
            }else{
                tryToSetInvisible()
            }

        }
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this,isVisibleToUser)
    }
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        FragmentTrackHelper.trackOnHiddenChanged(this,hidden)
    }
    private fun tryToSetVisible() {
        // True when there is no parent (null != false) or the parent's hint is true. Inside a
        // parent whose hint is false, nothing happens.
        if (parentFragment?.userVisibleHint != false){
            isVisibleInViewPager = true
            onVisible()
            setChildVisibleHint(true)
        }
    }
    /**
     * @description 设置子菜单可见，确保执行其 setUserVisibleHint 方法，可以防止子菜单中的 fragment 无法接收到 setUserVisibleHint 方法(返回栈或切换fragment会使遍历只执行顶部的)，
     *              导致其不调用 onResume 方法
     */
    private fun setChildVisibleHint(visible: Boolean) {
        // Only the one child picked by getMenuVisibleFragment gets the hint. It then runs this
        // same setUserVisibleHint logic for its own children.
        val menuVisibleFragment = getMenuVisibleFragment(childFragmentManager)
        if (menuVisibleFragment != null){
            menuVisibleFragment.userVisibleHint = visible
        }
    }

    private fun tryToSetInvisible() {
        isVisibleInViewPager = false
        onInVisible()
        setChildVisibleHint(false)
    }

    fun isVisibleToUser(): Boolean {
        // onPause clears isActive without calling onInVisible, so this returns false while paused
        // even though isVisibleInViewPager stays true.
        return  isActive && isVisibleInViewPager
    }

    protected fun <T> bindLifecycle(event: Lifecycle.Event = Lifecycle.Event.ON_DESTROY): AutoDisposeConverter<T> {
        return bindLifecycle(this, event)
    }
}
