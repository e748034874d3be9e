/*
 * Integration tests run RaldeTor_2 against a live pel_individual_id table. Each test empties the
 * table, seeds rows, calls run, then reads back photo_generated_status and the PNG files in two
 * fixed folders. The cases cover status changes (00 and 44 become 11, undecodable data becomes 22,
 * rows with empty photos or status 11 stay as they are), a wrong password giving a null
 * connection, and a failing run leaving no connection open.
 */
package RaldeTor;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

// Runs against the local MariaDB that db.sh starts.
public class RaldeTor_2Test {

    private Connection conn;

    @Before
    public void clearTable() throws Exception {
        // These properties are set again before every test because
        // wrongPasswordConnectsNotAndChangesNothing overwrites db.password.
        System.setProperty("db.host", "127.0.0.1");
        System.setProperty("db.password", "peleza_local");
        conn = RaldeTor_2.getConnection();
        conn.createStatement().executeUpdate("DELETE FROM pel_individual_id");
    }

    private void insert(String id, String photo, String status) throws Exception {
        PreparedStatement ps = conn.prepareStatement("INSERT INTO pel_individual_id VALUES (?, ?, ?)");
        ps.setString(1, id);
        ps.setString(2, photo);
        ps.setString(3, status);
        ps.executeUpdate();
    }

    private String status(String id) throws Exception {
        ResultSet rs = conn.createStatement().executeQuery("SELECT photo_generated_status FROM pel_individual_id WHERE identity_number = '" + id + "'");
        rs.next();
        return rs.getString(1);
    }

    /**
     * Each id is written to two places, so the tests delete and later check both.
     */
    private File[] pngs(String id) {
        return new File[] {new File("/opt/lampp/htdocs/psmt/images/" + id + ".png"),
            new File("/opt/lampp/htdocs/pidva/html/searches/photos/" + id + ".png")};
    }

    private String photo() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // The MIME encoder breaks its output into lines, so run must decode Base64 that contains
        // line breaks.
        return Base64.getMimeEncoder().encodeToString(png.toByteArray());
    }

    private int newerConnections() throws Exception {
        // Counts only the server connections opened after this one. A connection left open by run
        // has a higher ID and so is counted here.
        ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE ID > CONNECTION_ID()");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void savesPendingPhotosAndMarksTheirRows() throws Exception {
        String photo = photo();
        for (String id : new String[] {"T00", "T44"}) {
            for (File f : pngs(id)) {
                f.delete();
            }
        }
        insert("T00", photo, "00");
        insert("T44", photo, "44");
        // This is valid Base64 but not an image, so the row is expected to end as 22.
        insert("TNOIMAGE", "aGVsbG8=", "00");
        insert("T11", photo, "11");
        // An empty photo keeps status 00, so empty data is skipped rather than marked.
        insert("TEMPTY", "", "00");

        new RaldeTor_2().run();

        assertEquals("11", status("T00"));
        assertEquals("11", status("T44"));
        assertEquals("22", status("TNOIMAGE"));
        assertEquals("11", status("T11"));
        assertEquals("00", status("TEMPTY"));
        for (String id : new String[] {"T00", "T44"}) {
            for (File f : pngs(id)) {
                assertEquals(40, ImageIO.read(f).getWidth());
            }
        }
        // A row already at 11 is not written again.
        assertFalse(pngs("T11")[0].exists());
    }

    @Test
    public void wrongPasswordConnectsNotAndChangesNothing() throws Exception {
        insert("T00", "aGVsbG8=", "00");
        // The password is changed after the setup connection was opened, so status can still read
        // the row.
        System.setProperty("db.password", "wrong");
        assertNull(RaldeTor_2.getConnection());
        new RaldeTor_2().run();
        assertEquals("00", status("T00"));
    }

    @Test
    public void malformedBase64IsMarked22AndBlocksNoLaterRow() throws Exception {
        // A single Base64 character cannot decode, yet the row T1 after it must still be
        // processed.
        insert("T0", "A", "00");
        insert("T1", photo(), "00");
        new RaldeTor_2().run();
        assertEquals("22", status("T0"));
        assertEquals("11", status("T1"));
    }

    @Test
    public void failingRunLeavesNoConnectionOpen() throws Exception {
        // The folder "missing" does not exist, so writing this PNG throws
        insert("missing/T00", photo(), "00");
        new RaldeTor_2().run();
        // Polls up to 20 times, 100 ms apart, because the server may take a moment to drop a
        // closed connection.
        for (int i = 0; i < 20 && newerConnections() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, newerConnections());
        // A failed file write leaves the status at 00, not 22.
        assertEquals("00", status("missing/T00"));
    }
}
