/*
 * Shows a read-only, always-on-top window with a fixed description of the character list tool:
 * what it stores, the table columns and licence notes. The constructor builds the components,
 * loads the window icon from the classpath, then shows the frame, so creating an instance is all a
 * caller needs to do.
 */
package charlist;

import java.io.IOException;

import javax.imageio.ImageIO;

public class About extends javax.swing.JFrame {

    public About() throws IOException {
        initComponents();
        
        // A read failure surfaces as the constructor's IOException; a missing resource makes
        // getResource return null, which ImageIO.read rejects with IllegalArgumentException.
        this.setIconImage(ImageIO.read(getClass().getResource("/charlist/icon.bmp")));

        // The frame is shown only after the icon is set, so it opens with its icon.
        this.setVisible(true);
        
        

    }

    @SuppressWarnings("unchecked")

    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();

        // Closing disposes this frame only and leaves the rest of the program running.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("About | Char List Updater | By Quillmoor");
        setAlwaysOnTop(true);


        // Editing is off and lines wrap at the viewport width, so only vertical scrolling is
        // needed.
        jTextArea1.setEditable(false);
        jTextArea1.setColumns(20);
        jTextArea1.setLineWrap(true);
        // Rows and columns only set the text area's preferred size; the 376 by 393 sizes in the
        // layout decide the window size.
        jTextArea1.setRows(5);
        jTextArea1.setText("Priston Tale Character List Updater\nMade by Quillmoor | Tansley | Northvale\n\nParses character data information into\nan SQL database. \n\nSettings are found in charlist_settings.ini.\nIf the ini does not exists, it will create one.\n\nOn first run, the tool will create the tables and a trigger in the database, user can specify database and table name in the settings file. \n\nTable stores Account name, Character name,\nCharacter Level, Character Exp,\nCharacter Gold, Character Tier (Job Code), Character Field Location (Name), Field Location (int), Character Stats (Strength, Talent, Spirit, Agility, Health),\nSkill levels (Tier 1 - 5) and training percentage ( Tier 1 - 3).\n\nThe table structure is as follows:\n\nIDX - Integer.\nAccount - Nvarchar.\nCharName - Nvarchar.\nCharClass - Integer.\nCharLevel - Integer.\nExp - BigInteger.\nJobCode - Integer.\nGold - Integer.\nField - Integer.\nField_No - Nvarchar.\nStrength - Integer.\nTalent - Integer.\nSpirit - Integer.\nAgility - Integer.\nHealth - Integer.\nt1_1 - Integer.\nt1_2 - Integer.\nt1_3 - Integer.\nt1_4 - Integer.\nt1_1t - Integer.\nt1_2t - Integer.\nt1_3t - Integer.\nt1_4t - Integer.\nt2_1 - Integer.\nt2_2 - Integer.\nt2_3 - Integer.\nt2_4 - Integer.\nt2_1t - Integer.\nt2_2t - Integer.\nt2_3t - Integer.\nt2_4t - Integer.\nt3_1 - Integer.\nt3_2 - Integer.\nt3_3 - Integer.\nt3_4 - Integer.\nt3_1t - Integer.\nt3_2t - Integer.\nt3_3t - Integer.\nt3_4t - Integer.\nt4_1 - Integer.\nt4_2 - Integer.\nt4_3 - Integer.\nt4_4 - Integer.\nt5_1 - Integer.\nt5_2 - Integer.\nt5_3 - Integer.\nt5_4 - Integer.\n\nAll credits to me as the creator.\nFree use under GNU GPL.\nNo guarantee nor warranty is included. \nNo implied warranty nor guarantee applies.");
        jScrollPane1.setViewportView(jTextArea1);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Container gaps pad each side, and Short.MAX_VALUE lets the scroll pane stretch as the
        // window is resized.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 393, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Packing sizes the frame from those preferred sizes before the constructor shows it.
        pack();
    }


    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTextArea1;

}
