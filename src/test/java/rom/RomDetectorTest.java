/*
 * Checks RomDetector's brand tests against brands set on ShadowBuild. It also checks that, on a
 * test host with no system properties to read, every ROM check reports false.
 */
package rom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class RomDetectorTest {
    @Test
    public void brandsMatchWhateverTheirCaseAndSpaces() {
        // HONOR counts as Huawei. So does "Hua Wei", with its space and mixed case.
        ShadowBuild.setBrand("HONOR");
        assertTrue(RomDetector.isHuawei());
        assertFalse(RomDetector.isXiaomi());
        ShadowBuild.setBrand("Hua Wei");
        assertTrue(RomDetector.isHuawei());
        ShadowBuild.setBrand("Xiaomi");
        assertTrue(RomDetector.isXiaomi());
        assertFalse(RomDetector.isMeizu());
        ShadowBuild.setBrand("MEIZU");
        assertTrue(RomDetector.isMeizu());
    }

    @Test
    public void withoutGetpropOrBuildPropNoRomIsReported() {
        // the host has no getprop command and no /system/build.prop: both read as absent
        assertNull(RomDetector.getProp("ro.miui.ui.version.name"));
        assertFalse(RomDetector.isMiui());
        assertFalse(RomDetector.isEmui());
        assertFalse(RomDetector.isFlyme());
        // A missing build.prop gives an empty result, not null.
        assertTrue(RomDetector.loadBuildProp().isEmpty());
    }
}
