/*
 * Keeps one process-wide title colour, starting as a colour resource id, that
 * EsignSdk.setTitleColor copies into so other code can read it without the SDK object; getInstance
 * creates it lazily, once.
 */
package app.config;

import com.belretra.esignsdk.R;

public class ThemeSettings {

    public static ThemeSettings instance;
    public int titleColor = R.color.color_fafafa;

    public static ThemeSettings getInstance() {
        if (instance == null) {
            synchronized (ThemeSettings.class) {
                if (instance == null) {
                    instance = new ThemeSettings();
                }
            }
        }
        return instance;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }
}
