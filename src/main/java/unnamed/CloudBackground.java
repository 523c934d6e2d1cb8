/*
 * Draws one of two backdrops chosen when the object is built: a two-colour ImageGrid for type 1
 * (from createSingle) or three scrolling cloud strips for type 2 (from createDefault), and paint
 * picks between them. The cloud images are loaded once into a static array that every instance
 * shares. setupLayers pairs each image with an ObservableBox placed on screen and a TiledLayer
 * that targets that box. Each paintClouds call moves every box by its layer's speed before
 * drawing, so scroll speed is measured per paint call, not per unit of time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CloudBackground {
    /**
     * In paint, 1 selects paintBackdrop and 2 selects paintClouds; any other value draws nothing.
     */
    private byte layerType;
    private ImageGrid cloudView;
    /**
     * Static cache filled by loadCloudImages. releaseCloudImages only drops this reference, so
     * instances already built keep their own images array.
     */
    private static Image[] cloudImages;
    private Image[] images;
    private ObservableBox[] cloudLayers;
    private TiledLayer[] cloudSprites;
    /**
     * Per-layer step values parsed by FixedMath.parse, indexed the same way as cloudLayers.
     */
    private long[] cloudSpeeds;
    
    private CloudBackground(byte type) {
        layerType = type;
    }
    
    public static CloudBackground createSingle(int size) {
        CloudBackground cloud = new CloudBackground((byte)1);
        // Only the backdrop view is built here; cloud images are not loaded for this type.
        cloud.initView(8965320, 11978415, size);
        return cloud;
    }
    
    public static CloudBackground createDefault() {
        loadCloudImages();
        CloudBackground cloud = new CloudBackground((byte)2);
        short[] yPositions = {32, 60, 105};
        String[] speeds = {"3", "2", "1"};
        // Index i of yPositions, speeds and cells describes the strip drawn from cloudImages[i].
        // For example, the first strip sits at y 32 and moves by the parsed "3" on each paint.
        // Rows may differ in length (12, 10 and 12 cells).
        short[][] cells = {
            {1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0},
            {0, 1, 0, 0, 1, 0, 0, 0, 1, 0},
            {0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0}
        };
        cloud.setupLayers(cloudImages, cells, yPositions, speeds, 3);
        return cloud;
    }
    
    public void paint(Graphics graphics) {
        switch(layerType) {
        case 1:
            paintBackdrop(graphics);
            break;
        case 2:
            paintClouds(graphics);
            break;
        }
    }
    
    private void initView(int colorTop, int colorBottom, int count) {
        cloudView = new ImageGrid(count, true);
        cloudView.setColors(colorTop, colorBottom);
    }
    
    public void paintBackdrop(Graphics graphics) {
        cloudView.draw(graphics, 0, 0, ScreenConfig.screenWidth, false);
    }
    
    public void paintAt(Graphics graphics, ObservableBox camera) {
        int x = camera.getOffsetX();
        int y = camera.getOffsetY();
        cloudView.draw(graphics, x, y, ScreenConfig.screenWidth, false);
    }
    
    public static void loadCloudImages() {
        MediaResource[] resources = new ResourceArchive("/r3", false).loadResources(new String[]{
            "cloud_1.png", "cloud_2.png", "cloud_3.png"
        });
        // The archive is read on every call, but images are converted only while the cache is
        // empty, so a second call keeps the first set.
        if (cloudImages == null) {
            cloudImages = new Image[3];
            cloudImages[0] = resources[0].toImage();
            cloudImages[1] = resources[1].toImage();
            cloudImages[2] = resources[2].toImage();
        }
    }
    
    public static void releaseCloudImages() {
        cloudImages = null;
    }
    
    private void setupLayers(Image[] images, short[][] cells, short[] yPositions, String[] speeds, int count) {
        // If any lengths differ, nothing is built and cloudSprites stays null, which paintClouds
        // treats as nothing to draw.
        if(images.length != cells.length || cells.length != speeds.length || yPositions.length != speeds.length) {
            return;
        }
        // count caps the number of layers; with 3 images and count 3, all three strips are built.
        int min = Math.min(count, images.length);
        cloudSpeeds = new long[speeds.length];
        for(int i = 0; i < cloudSpeeds.length; i++) {
            cloudSpeeds[i] = FixedMath.parse(speeds[i]);
        }
        this.images = images;
        cloudLayers = new ObservableBox[min];
        cloudSprites = new TiledLayer[min];
        for(int i = 0; i < min; i++) {
            Image image = this.images[i];
            cloudLayers[i] = new ObservableBox(0, yPositions[i], ScreenConfig.screenWidth, image.getHeight());
            cloudSprites[i] = new TiledLayer();
            cloudSprites[i].setTileWidth(image.getWidth());
            cloudSprites[i].setTileHeight(image.getHeight());
            cloudSprites[i].setTileRowWithImage(image, cells[i]);
            cloudSprites[i].setTarget(cloudLayers[i]);
        }
    }
    
    private void paintClouds(Graphics graphics) {
        if(cloudSprites != null) {
            for(int i = 0; i < cloudSprites.length; i++) {
                // The box moves before wrapping and drawing, so the first frame already shows one
                // step of motion.
                cloudLayers[i].advanceTime(cloudSpeeds[i]);
                cloudSprites[i].wrapTarget();
                cloudSprites[i].draw(graphics);
            }
        }
    }
}
