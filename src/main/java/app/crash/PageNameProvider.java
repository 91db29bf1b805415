package app.crash;

import android.app.Activity;

/**
 * An empty or null name falls back to the Activity class name.
 */
public interface PageNameProvider {

    /**
     * 获取当前页面名
     *
     * @param activity 页面activity
     * @return 页面名
     */
    String getPageName(Activity activity);
}
