/*
 * Builds the frame's layout and components, then sets the icon from a bundled resource, and only
 * then makes the window visible, so it first appears complete.
 */
package charlist;

import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Start-up window showing the progress lines written to txtLoading while the program connects and
 * checks its tables. Constructing it loads the icon and shows the frame at once.
 */
public class loading extends javax.swing.JFrame {

    public loading() throws IOException {
        initComponents();

        // A missing resource yields a null URL, which ImageIO.read rejects with an
        // IllegalArgumentException before the frame is shown.
        this.setIconImage(ImageIO.read(getClass().getResource("/charlist/icon.bmp")));

        this.setVisible(true);
    }

    @SuppressWarnings("unchecked")

    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        txtLoading = new javax.swing.JTextArea();

        // Closing the window disposes only this frame rather than exiting the program.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Loading | Char List Updater | By Quillmoor");
        setAlwaysOnTop(true);

        txtLoading.setEditable(false);
        txtLoading.setColumns(20);
        txtLoading.setRows(8);
        jScrollPane1.setViewportView(txtLoading);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The scroll pane prefers 300 pixels wide and 160 tall, and grows with the window in both
        // directions.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
                .addContainerGap())
        );

        // pack sizes the frame to those preferred sizes plus the container gaps.
        pack();
    }


    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Package-private so other classes in charlist can write progress lines here.
     */
    javax.swing.JTextArea txtLoading;

}
