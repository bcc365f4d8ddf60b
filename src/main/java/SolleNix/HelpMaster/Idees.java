/*
 * Holds string constants, each equal to its own name, that serve as keys for settings and
 * resources. The panels pass the split keys, such as gxmlsplit and glossarysplit, to
 * HelpMaster.configureSplitPane with their split panes.
 */
package SolleNix.HelpMaster;

/**
 * Keeps track of names of things and their settings.
 */
class Idees {

    public static final String x = "x";
    public static final String y = "y";
    public static final String w = "w";
    public static final String h = "h";
    public static final String windowstate = "windowstate";
    public static final String looknfeel = "looknfeel";
    public static final String iconset = "iconset";
    public static final String locale = "locale";
    public static final String lastdir = "lastdir";
    public static final String lastimportdir = "lastimportdir";
    public static final String comdir = "comdir";
    public static final String copyjars = "copyjars";
    /**
     * The split keys name one split pane each, handed over with that pane.
     */
    public static final String topsplit = "topsplit";
    public static final String filesplit = "filesplit";
    public static final String mainsplit = "mainsplit";
    public static final String tocsplit = "tocsplit";
    public static final String indexsplit = "indexsplit";
    public static final String glossarysplit = "glossarysplit";
    public static final String gxmlsplit = "gxmlsplit";
    public static final String icons = "icons";
    public static final String language = "language";
    public static final String help = "help";
    public static final String messages = "messages";
    public static final String table = "table";
    public static final String tablerow = "tablerow";

}
