/*
 * Self-updater that reads a remote notice page and, when the page names a reachable update
 * archive, downloads it, unpacks it under an update folder and copies its files into the working
 * directory. The constructor drives the run in a fixed order: start fills the shared fields from
 * the page, runUpdate acts on them, and then the process exits. The updateState field links the
 * stages. start sets it to valid or invalid, and copyFolder sets it to failed on a copy error.
 * runUpdate checks it before downloading and again before cleanup, the config writes and the
 * restart prompt.
 */
package secret;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class noned extends javax.swing.JFrame {

    /**
     * Runs the whole update synchronously during construction and then ends the JVM, so a caller's
     * later setVisible(true) is never reached.
     */
    public noned() throws IOException {
        initComponents();
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/secret/file-upload.png")));
        start();
        runUpdate();
        System.exit(0);
    }
    String aline = "";
    String sx = "";
    /**
     * Holds the last update link found on the page; a later matching line overwrites an earlier
     * one.
     */
    String updateUrl = "";
    /**
     * start sets this to valid or invalid after probing the update link, and copyFolder sets it to
     * failed; runUpdate proceeds only while it equals valid.
     */
    String updateState = "";
    String limit = "";
    String limit1 = "";
    /**
     * Holds the text of every app-version tag, concatenated in page order and trimmed; it is
     * written to version.cfg after a successful update.
     */
    String versionText = "";
    /**
     * Holds the text of every app-notify tag, built the same way as versionText and written to
     * update.cfg after a successful update.
     */
    String notifyText = "";

    private void start() throws IOException {
        System.out.println("Sss");
        // If the page cannot be opened, the exception is swallowed, no line is read and
        // updateState is not valid, so runUpdate skips everything.
        try {
            // The page address comes from the notice.url system property, with a built-in default
            // when the property is unset.
            URL url = new URL(System.getProperty("notice.url", "https://updates.example/notice.html"));
            try (BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()))) {

                StringBuilder versionBuilder = new StringBuilder();
                StringBuilder notifyBuilder = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {

                    // A tag is found only when its opening and closing tags share one line.
                    // Splitting on the opening tag and taking index 1 keeps the text after its
                    // first occurrence, and splitting that on the closing tag with limit -1 and
                    // taking index 0 keeps the text before it. For example, <app-notify>New
                    // build</app-notify> yields New build.
                    if (line.contains("<app-notify>") && line.contains("</app-notify>")) {
                        String[] atOpenTag = line.split("<app-notify>");
                        String[] atCloseTag = atOpenTag[1].split("</app-notify>", -1);
                        System.out.println(atCloseTag[0]);
                        notifyBuilder.append(atCloseTag[0]);
                        notifyText = notifyBuilder.toString().trim();

                    }
                    // Notice text is only printed, not stored.
                    if (line.contains("<app-notice>") && line.contains("</app-notice>")) {
                        String[] atOpenTag = line.split("<app-notice>");
                        String[] atCloseTag = atOpenTag[1].split("</app-notice>", -1);
                        System.out.println(atCloseTag[0]);
                    }

                    if (line.contains("<app-version>") && line.contains("</app-version>")) {
                        String[] atOpenTag = line.split("<app-version>");
                        String[] atCloseTag = atOpenTag[1].split("</app-version>", -1);
                        System.out.println(atCloseTag[0]);
                        // Appending rather than assigning concatenates every matching line, so two
                        // version lines holding 1. and 2 give 1.2.
                        versionBuilder.append(atCloseTag[0]);
                        versionText = versionBuilder.toString().trim();
                    }
                    if (line.contains("<app-update>") && line.contains("</app-update>")) {
                        String[] atOpenTag = line.split("<app-update>");
                        String[] atCloseTag = atOpenTag[1].split("</app-update>", -1);
                        updateUrl = atCloseTag[0].trim();

                        // The link is probed by opening a stream to it. An unknown host, another
                        // I/O error or a malformed URL marks the state invalid, while a stream
                        // that opens marks it valid and is closed at once. Each update tag probes
                        // again, so the last one decides.
                        try {
                            URL updateLink = new URL(atCloseTag[0].trim());
                            InputStream check = null;

                            try {
                                check = updateLink.openStream();
                            } catch (UnknownHostException ex) {
                                System.out.println("THIS URL IS NOT VALID");
                                updateState = "invalid";
                            } catch (IOException ex) {
                                Logger.getLogger(noned.class.getName()).log(Level.SEVERE, null, ex);
                                updateState = "invalid";
                            }

                            if (check != null) {
                                System.out.println("Its working");
                                updateState = "valid";
                                check.close();
                                //connection can be established and url is valid
                            }

                        } catch (java.net.MalformedURLException e) {
                            //string is not a well-formed url
                            updateState = "invalid";
                        }

                    }

                }

            }

        } catch (IOException e) {
        }
        setVisible(false);
    }

    private void runUpdate() throws IOException {
        if (updateState.equals("valid")) {

            // Downloads the archive to update.zip in the working directory, replacing any earlier
            // copy. A failed download is only logged, and the unzip below then works on whatever
            // file is present, or throws if there is none.
            try (InputStream in = new URL(updateUrl).openStream()) {
                Files.copy(in, Paths.get("update.zip"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                Logger.getLogger(noned.class.getName()).log(Level.SEVERE, null, ex);
            }

            final Path source = Paths.get("update.zip");
            final Path target = Paths.get("update");
            try {

                unzipFolder(source, target);
                System.out.print("Done");
                // Copies the extracted tree into the working directory; a copy failure switches
                // updateState to failed, which the next check reads.
                copyTree(new File("update"));
                if (updateState.equals("valid")) {//no file failed to be replaced
                    //////////////////////////////////////////////////
                    if (new File("update.zip").exists()) {
                        new File("update.zip").delete();
                    }
                    //////////////////////////////////////////////
                    if (new File("lizard[Restore].exe").exists()) {
                        new File("lizard[Restore].exe").delete();
                    }
                    ImageIcon ico = new ImageIcon(getClass().getResource("/secret/success (1).png"));
                    // Config files are rewritten only if they already exist; version.cfg receives
                    // the trimmed version text.
                    if (new File("version.cfg").exists()) {
                        try (FileWriter writer = new FileWriter("version.cfg")) {//update config version
                            if (versionText != null) {
                                writer.write(versionText.trim());//write
                                writer.close();//close                                                                                  
                            } else {
                                writer.write("0");//write         
                                writer.close();//close  
                            }
                        }
                    }
                    if (new File("update.cfg").exists()) {
                        try (FileWriter writer = new FileWriter("update.cfg")) {//update config notice
                            if (notifyText != null) {
                                writer.write(notifyText.trim());//write     
                                writer.close();//close  
                            } else {
                                writer.write("0");//write     
                                writer.close();//close  
                            }
                        }
                    }
                    // Offers a restart. On YES, optimization-minimalize.exe in the working
                    // directory is opened through the desktop if it exists, and a failure to open
                    // it is ignored.
                    int answer = JOptionPane.showConfirmDialog(null, "If you want to restart program[optimization-minimalize]"+ "\n"+"Press YES option!","Notice:Success" , JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, ico);
                    if (answer == JOptionPane.YES_OPTION) {
                        if (new File("optimization-minimalize.exe").exists()) {
                            try {
                                Desktop.getDesktop().open(new File("optimization-minimalize.exe"));//open program optimization minimalize
                            } catch (IOException e) {
                            }
                        }
                    }   else {
                        answer = JOptionPane.CANCEL_OPTION;
                    }
                }
            } catch (IOException e) {
                // Reached when unzipping or copying throws, including a missing or unreadable
                // update.zip or an entry rejected by zipSlipProtect.
                System.out.print("Error in Server");
            }

        }
        setVisible(false);
    }

    /**
     * Streams the archive entry by entry. It creates a directory for each name ending in a slash
     * and copies each file entry's bytes to its checked path under target, replacing existing
     * files. Parent folders are made on demand because some archives list only file paths.
     */
    public static void unzipFolder(Path source, Path target) throws IOException {

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(source.toFile()))) {

            // list files in zip
            ZipEntry zipEntry = zis.getNextEntry();

            while (zipEntry != null) {

                boolean isDirectory = false;
                // some zip stored files and folders separately
                // e.g data/
                //     data/folder/
                //     data/folder/file.txt
                if (zipEntry.getName().endsWith("/")) {
                    isDirectory = true;
                }

                // An entry is validated before it is written, so a rejected entry aborts the
                // extraction with an IOException, possibly after earlier entries were already
                // written.
                Path newPath = zipSlipProtect(zipEntry, target);

                if (isDirectory) {
                    Files.createDirectories(newPath);
                } else {

                    // some zip stored file path only, need create parent directories
                    // e.g data/folder/file.txt
                    if (newPath.getParent() != null) {
                        if (Files.notExists(newPath.getParent())) {
                            Files.createDirectories(newPath.getParent());
                        }
                    }

                    // copy files, nio
                    Files.copy(zis, newPath, StandardCopyOption.REPLACE_EXISTING);
                }

                zipEntry = zis.getNextEntry();

            }
            zis.closeEntry();
        }
    }

    // protect zip slip attack
    public static Path zipSlipProtect(ZipEntry zipEntry, Path targetDir) throws IOException {

        // Resolving and then normalizing collapses dot segments. With target update, the entry
        // ../app.exe becomes app.exe, which does not start with update and is rejected, while
        // data/a.txt becomes update/data/a.txt and passes.
        Path targetDirResolved = targetDir.resolve(zipEntry.getName());

        // make sure normalized file still has targetDir as its prefix 
        // else throws exception
        Path normalizePath = targetDirResolved.normalize();
        if (!normalizePath.startsWith(targetDir)) {
            throw new IOException("Bad zip entry: " + zipEntry.getName());
        }

        return normalizePath;
    }

    /**
     * Walks the tree depth first and calls copyFolder on each directory before its subdirectories.
     * listFiles returns null for a non-directory or on an I/O error, so such a path is skipped.
     */
    void copyTree(File dir) throws FileNotFoundException, IOException {

        File[] subDirs = dir.listFiles(File::isDirectory);
        if (subDirs != null) {
            copyFolder(dir);
            for (File folder : subDirs) {
                copyTree(folder);
            }
        }
    }

    /**
     * Copies each entry of one directory into the working directory under its bare name, so nested
     * paths are flattened, and then deletes the extracted copy. It always returns null.
     */
    private String copyFolder(File dir) throws FileNotFoundException, IOException {

        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                try {
                    Path copied = Paths.get(files[i].getName());//get file name in path
                    Path originalPath = Paths.get(files[i].getAbsolutePath());//get absolute path
                    Files.copy(originalPath, copied, StandardCopyOption.REPLACE_EXISTING);// update file
                    files[i].delete();  //delete the extracted copy
                } catch (IOException ex) {
                    // A failure on one entry shows an error dialog, marks the update failed,
                    // removes update.zip and the restore exe, and resets any existing config files
                    // to 0. The loop then continues with the remaining entries.
                    ImageIcon ico = new ImageIcon(getClass().getResource("/secret/failed_icon.png"));
                    JOptionPane.showMessageDialog(null, "Have a problem in ->" + files[i].getName() + "," + "\n" + "This program[s] is running  now!Turn off that program and again try!" + "\n" + "And Or you can manually change the location of exe files from the 'update' folder!", "Notice:error", JOptionPane.INFORMATION_MESSAGE, ico);
                    System.out.println("Error in System");
                    updateState = "failed";
                    if (new File("update.zip").exists()) {
                        new File("update.zip").delete();
                    }
                    if (new File("lizard[Restore].exe").exists()) {
                        new File("lizard[Restore].exe").delete();
                    }
                    if (new File("version.cfg").exists()) {
                        try (FileWriter writer = new FileWriter("version.cfg")) {
                            writer.write("0");

                        }
                    }
                    if (new File("update.cfg").exists()) {
                        try (FileWriter writer = new FileWriter("update.cfg")) {
                            writer.write("0");

                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Deletes children first, recursing into folders, because a directory can only be removed once
     * it is empty; the result reports only whether the top path itself was deleted.
     */
    boolean deleteDirectory(File directoryToBeDeleted) {
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectory(file);
            }
        }
        return directoryToBeDeleted.delete();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        // The frame has zero size, and closing it exits the application.
        setSize(new java.awt.Dimension(0, 0));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );

        pack();
    }// </editor-fold>                        

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        try {
            // Nimbus is used only if it is installed; otherwise, or after any listed error is
            // logged, the default look and feel stays.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(noned.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(noned.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(noned.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(noned.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    // The frame is built on the event dispatch thread, so the whole update,
                    // including its network and file work, runs there before the process exits.
                    new noned().setVisible(true);
                } catch (IOException ex) {
                    Logger.getLogger(noned.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }
}
