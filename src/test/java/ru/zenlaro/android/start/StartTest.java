package ru.zenlaro.android;

import org.junit.Test;

import ru.zenlaro.android.ui.activities.HomeActivity;

import static org.junit.Assert.assertTrue;

public class StartTest extends JobTest {

    @Test
    public void firstStartAsksForTheCityThenShowsItsMovies() {
        device.launch();
        assertTrue(screen(), screen().contains("Санкт-Петербург"));
        device.tap("\"Москва\"");
        assertTrue(device.activity() instanceof HomeActivity);
        assertTrue(screen(), screen().contains("Фильмы"));
    }
}
