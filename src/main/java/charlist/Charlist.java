/*
 * Starts the program by creating and showing the main character list window.
 */
package charlist;

import java.io.IOException;
import java.sql.SQLException;

public class Charlist {


    public static void main(String[] args) throws InterruptedException, SQLException, IOException {
        new CharListGUI().setVisible(true);
    }
}
