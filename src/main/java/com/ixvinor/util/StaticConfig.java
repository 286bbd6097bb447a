/*
 * Holds the app's shared constants and its process-wide settings in a class that cannot be
 * instantiated. Request codes, dialog IDs, address strings, key names, intent action strings, file
 * names, labels and image-file extensions are final. The settings further down are plain mutable
 * statics with starting defaults. Any code may read or overwrite these, so a value set in one
 * place is seen everywhere in the process. ALL_IMAGES is the name Dir compares against to treat an
 * entry as the all-images pseudo-folder.
 */
package com.ixvinor.util;

import android.content.SharedPreferences;
import android.graphics.Color;

public class StaticConfig {
	
	public static final String TWISTED_TAG = "+++++ TWISTED +++++ ";
	
	/**
	 * Request codes for started activities; only their distinctness matters, and 3 is not used
	 * among them.
	 */
	public static final int REQUEST_DIR = 0;
	public static final int REQUEST_GRIDVIEW = 1;
	public static final int REQUEST_GALLERYVIEW = 2;
	public static final int REQUEST_CROP_IMAGE = 4;
	public static final int REQUEST_AA_GRIDVIEW = 5;
	public static final int REQUEST_LVOFGV = 6;  //List view Of GridView;
	public static final int REQUEST_SETWALLPAPER = 7;
	public static final int REQUEST_PROCESSIMAGE = 8;
	
	/**
	 * Dialog IDs, each distinct; 5 is not used among them.
	 */
	public static final int ID_DIALOG_SETWALLPAPER = 1;
	public static final int ID_DIALOG_CALL_CROP = 2;	 //To Crop image			
	public static final int ID_DIALOG_CALL_GRIDVIEW = 3;		
	public static final int ID_DIALOG_CALL_ROTATE = 4;
	public static final int ID_DIALOG_CALL_PLUGINVIEW = 6;
	public static final int ID_DIALOG_RETURNGALLERY = 7;
	public static final int ID_DIALOG_GETIMAGES = 8;
	public static final int ID_DIALOG_GETGRID = 9;	
	public static final int ID_DIALOG_CALL_DIRVIEW = 10;
	public static final int ID_DIALOG_GET_DIR = 11;
	public static final int ID_DIALOG_UPDATE_DIR_IMAGES = 12;
	public static final int ID_DIALOG_ROTATE = 13;
	public static final int ID_DIALOG_FLIP = 14;
	public static final int ID_DIALOG_GREYSCALE = 15;
	public static final int ID_DIALOG_SAVEIMAGE = 16;
	public static final int ID_DIALOG_INVERT = 17;
	public static final int ID_DIALOG_RECYCLETHUMB = 18;
	public static final int ID_DIALOG_HISTOGRAMEQ = 19;
	public static final int ID_DIALOG_GAMMA = 20;
	public static final int ID_DIALOG_SATURATION = 21;
	public static final int ID_DIALOG_BINARIZE = 22;
	
	/**
	 * Web and store addresses kept as plain strings; the market: ones are store search queries,
	 * not web pages.
	 */
	public static final String WW_URL = "http://www.vendor-site.example";
	public static final String WW_URL_HOME = "http://www.vendor-site.example/?page_id=175";
	public static final String WW_URL_ROLLBACK = "http://www.vendor-site.example/?cat=186";
	public static final String WW_PLAY_APPS = "market://search?q=com.ixvinor";
	public static final String WW_PLAY_PRO = "market://search?q=com.ixvinor.wallpaperwizardriipro";
	public static final String WW_MRK = "market://search?q=Wallpaper Wizardrii";
	public static final String WW_PLG = "http://plugins.vendor-site.example/plugins/plugins.htm";
	public static final String WW_BLOG= "http://www.vendor-site.example/?page_id=563";
	public static final String WW_RECOVER_DELETED_IMAGES = "http://blog.vendor-site.example/2011/12/01/lost-images-recovery-method/";
	
	/**
	 * Key strings for settings; renaming one leaves anything already stored under the old text
	 * behind, because each user reads through the same constant.
	 */
	public static final String CACHE_SIZE = "listThumbnailCache";
	public static final String IMAGE_SIZE = "listImageSize";
	public static final String COMPRESS_QUALITY = "listImageCompQual";	
	public static final String GALLERY_OPTION = "listGalleryOption";
	public static final String SCREEN_ORIENTATION = "listScreenOrientation";
	public static final String IN_APP_IMAGE_QUAL = "listAppImageQuality";
	public static final String DEFAULT_SET_OPTION = "listDefaultSetOption";
	public static final String GALLERY_SIZE = "GallerySize";
	public static final String BACKGROUND_COLOR = "listBackgroundColor";
	public static final String DIR_LIST = "listDirs";
	public static final String FULL_SCREEN = "fullScreen";
	public static final String NO_SCROLL_OFF_LAND = "noScrollLandscapeOff";
	public static final String WALLPAPER_HISTORY = "wallpaperHistory";
	public static final String WALLPAPER_HISTORY_COUNT = "wallpaperHistoryCount";
	public static final String LANGUAGE = "listLanguage";
	/**
	 * Marks a string setting as unset; defaultDir and searchDir below start at this value, so they
	 * should be compared against this constant, not against null.
	 */
	public static final String DEFAULT_STRING_VALUE = "none";
	public static final String DIR_HASH_KEY = "dirHashKey";
	public static final String DISPLAY_ALL_IMAGES = "displayAllImages";
	public static final String SHOW_ALL_IMAGES = "showAllImages";
	public static final String SEARCH_DIR = "searchDir";
	public static final String DEBUG = "debug";
	public static final String NEW_INDEX_POSITION = "newIndexPosition";
	public static final String USE_MEDIASTORE = "useMediastore";
	public static final String SHOW_FILENAME = "showFileNamesOff";
	public static final String IMAGE_QUALITY = "imageQuality";
	public static final String NOTIFICATIONS = "notifications";
	public static final String HIGH_DEF = "highDef";
	public static final String SHOW_SPLASH = "showSplash";
	public static final String RUN_NO_SCROLL = "runNoScrollService";
	public static final String NO_SCROLL = "noScroll";
	public static final String NOSCROLL = "NoScroll";
	public static final String LOCKSCREEN = "Lockscreen";
	public static final String WALLPAPER_DIR = "WallpaperWizardrii";

	/**
	 * Intent action strings that all share one package prefix; an intent filter matches an action
	 * only on the exact full text.
	 */
	public static final String REQUEST_SCROLL = "com.ixvinor.wallpaperwizardriipro.action.SET_SCROLL";
	public static final String REQUEST_NOSCROLL = "com.ixvinor.wallpaperwizardriipro.action.SET_NOSCROLL";
	public static final String RESIZEIMAGE = "com.ixvinor.wallpaperwizardriipro.action.RESIZEIMAGE";
	public static final String NOSCROLLSERVICE_INTENT = "com.ixvinor.wallpaperwizardriipro.action.NOSCROLLSERVICE";
	public static final String GRIDVIEW_INTENT = "com.ixvinor.wallpaperwizardriipro.action.GRIDVIEW";
	public static final String WALLPAPER_HISTORY_INTENT = "com.ixvinor.wallpaperwizardriipro.action.HISTORY" ;
	public static final String DIR_INTENT = "com.ixvinor.wallpaperwizardriipro.action.DIR";
	public static final String AAGRIDVIEW_INTENT = "com.ixvinor.wallpaperwizardriipro.action.AA_GRIDVIEW";
	public static final String GALLERY = "com.ixvinor.wallpaperwizardriipro.action.GALLERY" ;
	public static final String WW_PLUGIN_GET_INTENT = "com.ixvinor.wallpaperwizardriipro.action.GET_WALLPAPER";
	public static final String PREVIEW = "com.ixvinor.wallpaperwizardriipro.action.PREVIEW";	
	public static final String WALLPAPER_WIZARDRII_CROP_INTENT = "com.ixvinor.wallpaperwizardriipro.action.CROP";
	public static final String PREFERENCES_INTENT = "com.ixvinor.wallpaperwizardriipro.action.PREFERENCES";
	public static final String PROCESSIMAGE = "com.ixvinor.wallpaperwizardriipro.action.PROCESSIMAGE";
    public static final String NEXT_WALLPAPER = "com.ixvinor.wallpaperwizardriipro.action.NEXT_WALLPAPER";
    public static final String PREV_WALLPAPER = "com.ixvinor.wallpaperwizardriipro.action.PREV_WALLPAPER";

    public static final String SET_WALLPAPER_INTENT = "com.ixvinor.wallpaperwizardriipro.action.SETWALLPAPER";

    
    /**
     * Run-time flags with neither synchronization nor volatile, so a write on one thread is not
     * guaranteed to be visible on another.
     */
    public static boolean NOSCROLL_SERVICE = false;
	public static boolean RUN_NOSCROLL_SERVICE = false;
	public static boolean DEVICE_BOOTED = false;
	public static boolean DIR_INIT_SCAN = false;
	
	/**
	 * Both start null and stay null until some code assigns them, so readers must not assume they
	 * hold a value.
	 */
	public static String cachePath = null;
	public static SharedPreferences preferences = null;
	
	/**
	 * Name of the all-images pseudo-entry; Dir.getFileCount counts it without needing a folder on
	 * disk, and Dir.delete refuses to remove it.
	 */
	public static final String ALL_IMAGES = "All-Images";
	
	public static final String HEIGHT = "height";
	public static final String WIDTH = "width";
	
	/**
	 * Fixed file names, all ending in .png.
	 */
	public static final String CROP_WALLPAPER = "crop_wallpaper.png";
	public static final String WALLPAPER_INPUT = "inputCropImage.png";
	public static final String CURRENT_WALLPAPER = "current_wallpaper.png";
	public static final String LAST_WALLPAPER = "last_wallpaper.png";
	public static final String LOCKSCREEN_IMAGE = "LockScreen.png";
	public static final String PROCESSED_IMAGE = "processed_image.png";

	// Image processing
	public static final int ROTATE_CLOCK = 0;
	/**
	 * Directions and their matching angles, given in clockwise degrees: a counter-clockwise
	 * quarter turn is 270, the same as 360 - 90.
	 */
	public static final int ROTATE_COUNTER = 1;
	public static final int ROTATE_CLOCK_DEG = 90;
	public static final int ROTATE_COUNTER_DEG = 270;
	
	/**
	 * Labels come in pairs: each CROP_ label is the text of its SET_ counterpart with "Crop " in
	 * front. SET_BACKGROUND_COLOR is the only one without a crop version.
	 */
	public static final String SET_DISPLAY = "No scroll";
	public static final String SET_DEFAULT = "Scrollable";	
	public static final String SET_BACKGROUND_COLOR = "Background Color";	
	public static final String SET_EXACT = "Exact";
	public static final String CROP_DISPLAY = "Crop No scroll";
	public static final String CROP_DEFAULT = "Crop Scrollable";
	public static final String CROP_EXACT = "Crop Exact";	
	
	/**
	 * Action and component class strings for an external gallery's lock-screen component.
	 */
	public static final String GALLERY3D_ACTION = "android.intent.action.ATTACH_DATA_SEC_LIMIT";
	public static final String GALLERY3D = "com.sec.android.gallery3d.app.LockScreen";
	
	/**
	 * Starting defaults for settings that other code may overwrite at run time; screenOrientation
	 * -1 equals ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED.
	 */
	public static boolean galleryDefault = false;
	public static boolean fullScreen = true;
	public static int screenOrientation = -1;
	public static int galleryOption = 2;

	public static boolean noScrollOffLandscape = false;
	public static boolean doWallpaperHist = false;
	public static boolean doLockScreen = false;
	public static boolean showAllImagesAsDir = false;
	/**
	 * Stored as a packed ARGB int; Color.BLACK is opaque black.
	 */
	public static int backGroundColor = Color.BLACK;
	public static String defaultDir = DEFAULT_STRING_VALUE;
	public static String searchDir = DEFAULT_STRING_VALUE;
	/**
	 * Text that Bitmap.Config.valueOf accepts, naming the 16-bit format with no alpha channel.
	 */
	public static String inAppImageQuality = "RGB_565";
	
	/**
	 * Each extension keeps its leading dot, so a suffix test matches "a.jpg" but not "ajpg". They
	 * are lower case, so a case-sensitive test misses "A.JPG".
	 */
	public static final String JPG = ".jpg";
	public static final String JPEG = ".jpeg";
	public static final String PNG = ".png";
	public static final String BMP = ".bmp";
	public static final String GIF = ".gif";

	public static boolean useMediastore = true;
	public static boolean deriveImageSearchChanged = false;
	
	public static String defaultSetWallpaperOption = "Scroll";
	public static int wallpaperHistoryCount = 10;
	
	
	public static boolean highDef = true;
	public static int imageSize = 1280;
	public static int compressQuality = 90;
	/**
	 * MAX_CACHE is written in constant-style capitals but is not final, so, like the fields around
	 * it, any code can change it.
	 */
	public static int MAX_CACHE = 48;
	public static int ivHeight = 800;	


	/**
	 * Private and empty, so the class is never instantiated and is used only through its static
	 * members.
	 */
	private StaticConfig() {
	}

}
