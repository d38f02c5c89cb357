package biblia.reina.valera.gratis.completa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;

import java.util.function.BooleanSupplier;

/** Shared by the tests: runs the main looper until background work (loaders, Volley) has landed. */
final class TestUtil {
    private TestUtil() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; throws after about five seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Starts, as the system would, the activity that the given one asked for last. */
    static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("expected " + expected.getSimpleName() + ", got " + next);
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Forgets the night mode as a new process would: the mode and the screens it applies to are static and outlive tests. */
    static void forgetNightMode() {
        ReflectionHelpers.setStaticField(AppCompatDelegate.class, "sDefaultNightMode", AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        ((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
    }
}
