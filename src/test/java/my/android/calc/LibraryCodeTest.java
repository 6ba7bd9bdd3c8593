/*
 * Calls support classes bundled with the app directly, with no activity involved. These are a
 * view-model factory keyed by class, a binder stub for the unused-app-restrictions service, a
 * growable array of scheduler workers, table readers over a hand-built byte buffer, and static
 * helpers for resources, permissions and Kotlin classes. Each test builds its inputs by hand,
 * calls the class a few times, and checks the returned values or the exceptions thrown.
 * Robolectric supplies the Binder, Parcel, permission and app-op behaviour these classes rely on.
 */
package my.android.calc;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Parcel;

import androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportCallback;
import androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService;
import androidx.lifecycle.ViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;

import flatbuffer.*;
import kotlin.jvm.internal.Reflection;
import kotlinx.coroutines.scheduling.CoroutineScheduler;
import unusedapprestrictions.backport.*;
import util.ExpressionHistory;
import util.scheduler.ResizableAtomicArray;
import viewmodel.*;

import static java.nio.ByteOrder.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryCodeTest {
    /**
     * An empty ViewModel subclass, so the factory has a concrete class other than ViewModel to
     * match.
     */
    static final class Counter extends ViewModel {
    }

    @Test
    public void initializerFactoryBuildsTheMatchingModelAndRefusesOthers() {
        MutableExtras extras = new MutableExtras();
        Counter counter = new Counter();
        // The ViewModel initializer returns a String rather than a model, which is why the
        // ViewModel request below fails.
        InitializerFactory factory = new InitializerFactory(new ViewModelInitializer(ViewModel.class, e -> "no model"),
                new ViewModelInitializer(Counter.class, e -> e == extras ? counter : null));
        // Counter is served by its own initializer even though the one for ViewModel is listed
        // first, and the extras object reaches that initializer.
        assertSame(counter, factory.create(Counter.class, extras));
        assertThrows(IllegalArgumentException.class, () -> factory.create(ViewModel.class, extras));
        // String has no initializer at all.
        assertThrows(IllegalArgumentException.class, () -> factory.create(String.class, extras));
        // The overload that takes no extras is refused.
        assertThrows(UnsupportedOperationException.class, () -> factory.create(Counter.class));
    }

    @Test
    public void unusedAppRestrictionsStubHandsTransaction1ToRegisterCallback() throws Exception {
        UnusedAppCallback[] registered = new UnusedAppCallback[1];
        UnusedAppRestrictionsStub stub = new UnusedAppRestrictionsStub() {
            @Override
            public void registerCallback(UnusedAppCallback callback) {
                registered[0] = callback;
            }
        };
        // The local binder carries the callback as its attached interface; the remote binder has
        // none.
        Binder local = new Binder(), remote = new Binder();
        UnusedAppCallback callback = () -> local;
        local.attachInterface(callback, IUnusedAppRestrictionsBackportCallback.DESCRIPTOR);
        // Each pass sends transaction 1 with the service descriptor token and one binder, the way
        // a proxy-side caller would.
        for (Binder binder : new Binder[]{local, remote, null}) {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(IUnusedAppRestrictionsBackportService.DESCRIPTOR);
            data.writeStrongBinder(binder);
            // The parcel is rewound so the stub reads it from the start.
            data.setDataPosition(0);
            assertTrue(stub.transact(1, data, Parcel.obtain(), 0));
            // For null the registered callback is null, so both sides of the comparison are null.
            if (binder == local) assertSame(callback, registered[0]);
            else assertSame(binder, registered[0] == null ? null : registered[0].asBinder()); // remote: a proxy
        }
    }

    @Test
    public void resizableArrayGrowsAndKeepsItsWorkers() {
        CoroutineScheduler scheduler = new CoroutineScheduler(1, 2, 1000L, "test");
        // Two real workers serve as elements; the array only stores them and hands them back.
        CoroutineScheduler.Worker a = scheduler.new Worker(0), b = scheduler.new Worker(1);
        ResizableAtomicArray array = new ResizableAtomicArray(2);
        array.set(0, a);
        // Setting index 2 in an array of size 2 makes it grow: 2 doubled is 4, which is enough for
        // index 2.
        array.set(2, b);
        assertEquals(4, array.size()); // doubled
        // Index 10 needs a size of 11, more than 4 doubled, so the size becomes exactly 11.
        array.set(10, a);
        assertEquals(11, array.size()); // just large enough
        assertSame(a, array.get(0));
        assertSame(b, array.get(2));
        // Reading past the size gives null rather than throwing.
        assertNull(array.get(20));
    }

    @Test
    public void flatTablesReadFieldsFromAHandBuiltBuffer() {
        // root offset 12; root vtable at 4 (int at +4, table vector at +8); child vtable at 32, child at 52
        ByteBuffer buf = ByteBuffer.allocate(88).order(LITTLE_ENDIAN).putInt(0, 12).putInt(4, 12 << 16 | 8).putInt(8, 8 << 16 | 4)
                .putInt(12, 8).putInt(16, 42).putInt(20, 4).putInt(24, 1).putInt(28, 24);
        short[] vtable = {18, 20, 4, 8, 10, 0, 12, 14, 16};
        for (int i = 0; i < vtable.length; i++) buf.putShort(32 + 2 * i, vtable[i]);
        buf.putInt(52, 20).putInt(56, 7).put(60, (byte) 1).putShort(62, (short) 300).putShort(64, (short) -5)
                .putShort(66, (short) 9).putInt(68, 4).putInt(72, 3).putInt(76, 10).putInt(80, 20).putInt(84, 30);
        // The byte order is switched to big-endian before parsing, so the expected values only
        // come out if the reader uses little-endian on its own.
        RootTable root = RootTable.fromBuffer(buf.order(BIG_ENDIAN));
        VectorTable child = new VectorTable();
        root.getElementInto(child, 0);
        assertArrayEquals(new int[]{42, 1, 7, 300, -5, 9, 3, 30}, new int[]{root.getIntField4(), root.getItemCount(), child.getIntField4(),
                child.getShortField8(), child.getShortField12(), child.getShortField14(), child.getVectorLength(), child.getElement(2)});
        assertTrue(child.isFlagSet());
        // A root whose vtable lists no fields, so every field reads as absent.
        RootTable none = RootTable.fromBuffer(ByteBuffer.allocate(12).order(LITTLE_ENDIAN).putInt(0, 8).putInt(4, 4 << 16 | 4).putInt(8, 4));
        none.getElementInto(child, 0); // absent vector: target kept
        // Absent fields read as 0, and the child keeps the 7 it was filled with above.
        assertArrayEquals(new int[]{0, 0, 7}, new int[]{none.getItemCount(), none.getIntField4(), child.getIntField4()});
    }

    @Test
    public void expressionHistoryHelpersReturnResourcesPermissionsAndClasses() {
        Context context = RuntimeEnvironment.getApplication();
        assertNotNull(ExpressionHistory.getDrawable(context, R.drawable.ic_input_delete_xxhdpi));
        int color = R.color.theme_dark_tab_content_bg;
        assertEquals(context.getColor(color), ExpressionHistory.getColorStateList(context, color).getDefaultColor());
        String camera = Manifest.permission.CAMERA;
        // The results follow the platform codes: -1 for denied, 0 for granted, and -2 for a
        // permission blocked by its app-op.
        assertEquals(-1, ExpressionHistory.checkAppPermission(context, camera));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        assertEquals(0, ExpressionHistory.checkAppPermission(context, camera));
        // Setting the camera app-op to ignored for this uid and package turns the granted
        // permission into -2 below.
        shadowOf(context.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_CAMERA, android.os.Process.myUid(), context.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals(-2, ExpressionHistory.checkAppPermission(context, camera));
        // Each primitive and void maps to its boxed class, as MethodType.wrap gives it, and String
        // stays String.
        for (Class<?> type : new Class<?>[]{int.class, byte.class, char.class, long.class, void.class, boolean.class, float.class, short.class, double.class, String.class})
            assertEquals(MethodType.methodType(type).wrap().returnType(), ExpressionHistory.toJavaClass(Reflection.getOrCreateKotlinClass(type)));
    }
}
