package jalrarix.client.com.nimbiolabs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.elrifen.library.base.AlfredCallback;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Waits for the answers of the library's lock calls while looper time and real time pass together. */
final class LockAnswers {

    static void idle(long ms) throws InterruptedException {
        // The loop steps 20 ms at a time, so a value that is not a multiple of 20 rounds up; for
        // example, 30 gives 40 ms.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    static Object await(AtomicReference<Object> answer) throws InterruptedException {
        // This allows up to 1000 rounds, about 20 s on each clock. It returns null if nothing
        // answered.
        for (int i = 0; i < 1000 && answer.get() == null; i++) idle(20);
        return answer.get();
    }

    /** What one call answered: its value ("ok" for null) or its error. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static Object answer(Consumer<AlfredCallback> call) throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>();
        call.accept(new AlfredCallback() {
            // A null success becomes "ok", so a call that answered can be told apart from one that
            // did not.
            public void onSucc(Object o) { answer.set(o == null ? "ok" : o); }
            public void onFail(Object e) { answer.set(e); }
        });
        return await(answer);
    }
}
