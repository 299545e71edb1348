/*
 * Checks the expansion file's name, main.<version code>.<package>.obb, its path under the external
 * obb directory, and that doesFileExist compares the size and deletes a wrong file only when
 * asked.
 */
package wyd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import wyd.android.utils.ExpansionFileHelper;

public class ExpansionFileTest extends GameHarness {
    @Test
    public void expansionFileIsNamedPlacedAndCheckedBySize() throws Exception {
        int versionCode = activity.getPackageManager().getPackageInfo("wyd.android", 0).versionCode;
        String name = "main." + versionCode + ".wyd.android.obb";
        assertEquals(name, ExpansionFileHelper.getExpansionAPKFileName());
        File file = new File(Environment.getExternalStorageDirectory(), "Android/obb/wyd.android/" + name);
        assertEquals(file.getPath(), ExpansionFileHelper.generateSaveFileName());

        // No file yet, so false.
        assertFalse(ExpansionFileHelper.doesFileExist(5, false));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[5]);
        }
        assertTrue(ExpansionFileHelper.doesFileExist(5, false));
        // A 5-byte file checked against 6 fails but stays while the second argument is false.
        assertFalse(ExpansionFileHelper.doesFileExist(6, false));
        assertTrue(file.exists());
        // With true the same mismatch removes the file.
        assertFalse(ExpansionFileHelper.doesFileExist(6, true));
        assertFalse(file.exists());
    }
}
