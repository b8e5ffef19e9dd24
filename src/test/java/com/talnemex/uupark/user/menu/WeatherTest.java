/*
 * Opens the home screen with or without a cached city under the ACache key "local", lets the main
 * looper run so the weather answer is applied, then reads the side menu's city, the two weather
 * lines and the icon. The menuWeather method builds each screen, and the icon method reports which
 * resource the weather image was inflated from.
 */
package com.talnemex.uupark.user.menu;

import android.os.Looper;
import android.widget.ImageView;

import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.activity.HomePageActivity;
import com.talnemex.uupark.user.util.ACache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.talnemex.uupark.user.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The side menu's live weather: the cached city ("local") or 重庆市, from the weather service. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    @Test
    public void menuShowsLiveWeatherOfCachedCityOrChongqing() {
        // The default case must run first, because menuWeather only ever writes the "local" key
        // and never removes it, so a later null call could still see the last cached city.
        HomePageActivity home = menuWeather(null);
        assertEquals("重庆市", text(home, R.id.city));
        assertEquals("26°    多云", text(home, R.id.weather));
        assertEquals("东南风     ≤3级    湿度 72%", text(home, R.id.weather2));
        assertEquals(R.mipmap.qing_to_duoyun, icon(home));

        home = menuWeather("成都市");
        assertEquals("成都市", text(home, R.id.city));
        assertEquals("21°    小雨", text(home, R.id.weather));
        assertEquals("北风     ≤3级    湿度 85%", text(home, R.id.weather2));
        assertEquals(R.mipmap.xiayu, icon(home));

        // a city the service does not know leaves the menu as laid out
        home = menuWeather("火星市");
        assertEquals("", text(home, R.id.weather));
        assertEquals(R.mipmap.qing, icon(home));
    }

    private static HomePageActivity menuWeather(String cachedCity) {
        ACache cache = ACache.get(RuntimeEnvironment.getApplication());
        if (cachedCity != null) {
            cache.put("local", cachedCity);
        }
        // setup() takes the activity through create, start and resume, so the weather request is
        // already under way when the looper is idled.
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the weather service answers on the main thread
        return home;
    }

    private static int icon(HomePageActivity home) {
        // getCreatedFromResId yields the resource id the drawable came from, so the icon can be
        // compared with R.mipmap ids instead of bitmaps.
        return shadowOf(((ImageView) home.findViewById(R.id.weather_img)).getDrawable()).getCreatedFromResId();
    }
}
