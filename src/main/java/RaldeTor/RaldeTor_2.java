/*
 * Polls a MySQL table for rows whose photo_generated_status is '00' or '44' and whose iprs_photo
 * is non-empty, decodes each photo from base64 and saves it as a PNG in two web directories. Each
 * row is then set to '11' if the bytes formed a readable image, or '22' if not, so it falls
 * outside the polling query. main schedules the task on a java.util.Timer, which opens a fresh
 * connection on every run.
 */
package RaldeTor;

import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Each run of run() handles every matching row on one connection, which try-with-resources closes
 * however the run ends.
 */
public class RaldeTor_2 extends TimerTask {

    // This method is called by the scheduler when it's time to execute the task
    @Override
    public void run() {

        // Get the database connection; it is closed however the run ends
        try (Connection conn = getConnection()) {

            // getConnection returns null after printing the error, so this run does nothing and
            // the timer tries again on its next tick.
            if (conn == null) {
                return;
            }

            // Create a statement
            Statement stmt = conn.createStatement();

            // Execute the query for photos that still need to be generated
            ResultSet rs = stmt.executeQuery("SELECT iprs_photo,photo_generated_status, identity_number from pel_individual_id where photo_generated_status IN ('00','44') AND iprs_photo NOT IN ('',' ') AND iprs_photo is NOT NULL");

            // Loop through the ResultSet
            while (rs.next()) {
                // Decode the base64 photo and save it to the image directories
                String iprs_photo = rs.getString("iprs_photo");
                System.out.println("-----------------------------------------------------------------");
                System.out.println("-----------------------------------------------------------------");

                String identity_number = rs.getString("identity_number");
                String photo_generated_status = rs.getString("photo_generated_status");
                
                byte[] decodedBytes;
                try {
                    // The MIME decoder skips line breaks and other characters outside the base64
                    // alphabet, so wrapped base64 text still decodes.
                    decodedBytes = Base64.getMimeDecoder().decode(iprs_photo);
                } catch (IllegalArgumentException ex) {
                    // Not base64: no image, so the row is marked '22' below
                    decodedBytes = new byte[0];
                }

                System.out.println("Decoded upload data : " + decodedBytes.length);

                // For identity_number 12345678 the two targets are
                // /opt/lampp/htdocs/pidva/html/searches/photos/12345678.png and
                // /opt/lampp/htdocs/psmt/images/12345678.png, and an existing file is overwritten.
                String uploadFile2 = "/opt/lampp/htdocs/pidva/html/searches/photos/" + identity_number + ".png";
                String uploadFile = "/opt/lampp/htdocs/psmt/images/" + identity_number + ".png";
                System.out.println("File save path : " + uploadFile);

                // ImageIO.read returns null when no installed reader recognises the bytes, which
                // includes the empty array from a failed decode.
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(decodedBytes));

                if(image == null){
                    System.out.println("Buffered Image is null");
                    String query = "update pel_individual_id set photo_generated_status = '22' where identity_number = ?";
                    PreparedStatement preparedStmt = conn.prepareStatement(query);
                    preparedStmt.setString(1, identity_number);
                    preparedStmt.executeUpdate();
                    preparedStmt.close();
                }else{
                    File f = new File(uploadFile);
                    File f2 = new File(uploadFile2);
                    // Both files are written before the status update, so if either write throws
                    // IOException the outer catch ends the whole run, the row keeps its status and
                    // the next tick retries it.
                    ImageIO.write(image, "png", f);
                    ImageIO.write(image, "png", f2);

                    String query = "update pel_individual_id set photo_generated_status = '11' where identity_number = ?";
                    PreparedStatement preparedStmt = conn.prepareStatement(query);
                    preparedStmt.setString(1, identity_number);
                    preparedStmt.executeUpdate();
                    preparedStmt.close();
                }
            }

            // Close the ResultSet and statement; the connection closes with the try
            rs.close();
            stmt.close();

        } catch (SQLException ex) {
            // An SQL failure on any row stops the rest of this run; rows already updated keep
            // their new status.
            Logger.getLogger(RaldeTor_2.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException | IllegalArgumentException ex) {
            Logger.getLogger(RaldeTor_2.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Host and password come from the db.host and db.password system properties, with built-in
     * defaults; the database, port 3306 and user root are fixed.
     */
    public static Connection getConnection() {
        Connection conn = null;
        try {

            MysqlDataSource datasource = new MysqlDataSource();
            datasource.setServerName(System.getProperty("db.host", "203.0.113.10"));
            datasource.setDatabaseName("peleza_db_local");
            datasource.setPort(3306);
            conn = datasource.getConnection("root", System.getProperty("db.password", "DB_PASSWORD_PLACEHOLDER"));
        } catch (SQLException ex) {
            System.out.println("Connection error :: " + ex.toString());
        }

        return conn;
    }

    private void convert_image(String base64Image, String image_path, String image_id) {

        // Input without a data:image prefix keeps this default, so its extension becomes jpeg.
        String extension, check = "data:image/jpeg;base64";
        if (base64Image.contains("data:image")) {
            // For input starting with data:image/png;base64 and a comma, the part before the first
            // comma selects png and the part after it is decoded.
            check = base64Image.split(",")[0];
            base64Image = base64Image.split(",")[1];
         
        } 
        switch (check) {
            case "data:image/jpeg;base64":
                extension = "jpeg";
                break;
            case "data:image/png;base64":
                extension = "png";
                break;
            default: //should write cases for more images types
                extension = "jpg";
                break;
        }

        // convert base64 string to binary data
        System.out.println(base64Image);
        // The basic decoder throws IllegalArgumentException on line breaks or other characters
        // outside the base64 alphabet.
        byte[] data = Base64.getDecoder().decode(base64Image);
        // The directory and file name are joined with a backslash separator.
        String path = image_path + "\\" + image_id + "." + extension;
        
        File file = new File(path);
        
        try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
            outputStream.write(data);
            System.out.println("Image Save @ : " + path);
            
        } catch (IOException e) {

            e.printStackTrace();

        }

    }

    /**
     * Timer.schedule uses fixed delay on the timer's single thread, so runs never overlap, and
     * that non-daemon thread keeps the program running after main returns.
     */
    public static void main(String[] args) {
        // Create a timer
        Timer timer = new Timer();

        // Schedule the task to run immediately and repeat every second
        timer.schedule(new RaldeTor_2(), 0, 1000);
    }
}
