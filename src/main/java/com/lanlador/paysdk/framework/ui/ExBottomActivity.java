/*
 * Activity for external entry points. It registers itself with AppManager on create and again on
 * every resume, and removes itself on destroy. On each resume it marks activity through
 * ActivityUtil and calls an optional ResumeListener. It also offers a helper that switches off the
 * transition animation.
 */
package com.lanlador.paysdk.framework.ui;

import android.os.Bundle;

import com.lanlador.paysdk.framework.core.AppManager;
import com.lanlador.paysdk.framework.util.ActivityUtil;

/**
 *     外部调用Activity.
 */

public class ExBottomActivity extends BaseActivity
{
    
    private ResumeListener resumeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        AppManager.getInstance().addActivity(this);
        ActivityUtil.markActive();
        // Runs after super.onResume, so BaseActivity's static ActivityListener is notified first.
        notifyResumeListener();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }
    
    /**
     * 取消Activity切换动画.
     * 
     * @param enterAnim 进入动画
     * @param exitAnim 退出动画
     */
    public void disableTransition(Object enterAnim, Object exitAnim)
    {
        overridePendingTransition(0, 0);
    }

    public  void setActivityListener(ResumeListener resumeListener)
    {
        this.resumeListener=resumeListener;
    }

    public void notifyResumeListener()
    {
        if(null!=resumeListener)
        {
            resumeListener.onResumed();
        }
    }

    /**
     * A nested type separate from ExActivity.ResumeListener, so a listener written for one class
     * cannot be passed to the other.
     */
    public interface ResumeListener
    {
        public void onResumed();
    }
}
