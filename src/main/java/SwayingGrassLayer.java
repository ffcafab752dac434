/*
 * Draws a row of evenly spaced bars whose heights are rerolled by gust. Each bar has a small cap
 * that falls back with growing speed and, when a ground strip is set, a shortened copy below the
 * ground line. setSettings stores a GrassConfig, and applySettings turns it into up to three
 * images (a full-height backdrop, the bar body and the ground copy) and works out the spacing; the
 * images come from supplied images or are built from colour pairs. paint then clips the body and
 * ground images per bar to the heights kept in blades. applySettings reads getHeight and getWidth,
 * so the layer size must be set before it runs.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SwayingGrassLayer extends BaseLayer implements Animatable {
    /**
     * Per bar: [0] is the current height in pixels above the ground, [1] the cap height, and [2]
     * how many steps the cap has been falling. The default count is 18.
     */
    private int[][] blades = new int[18][3];
    /**
     * Alphas of the backdrop, body and ground images. Values in 0..254 get baked into the pixels,
     * while 0xff makes paint leave that image undrawn.
     */
    private int alpha = 0xff, midAlpha = 0, bottomAlpha = 0, groundHeight = 0;
    private Image tipImage = null, bodyImage = null, shadowImage = null;
    private ClipRect tipClip = null, bodyClip = null, shadowClip = null;
    /**
     * The cap's fall grows by damping times its step count, each result cut to int: a cap at 50
     * goes to 50, 48, 45 over three steps.
     */
    private float damping = 1.2f;
    /**
     * bladeSpacing is the pitch from one bar's left edge to the next, bar width included.
     */
    private int bladeWidth = 2, bladeSpacing = 0;
    private GrassConfig settings = null;
    /**
     * settled is set by stepBlades once every cap has come down; windActive is set by reset and
     * cleared by gust.
     */
    private boolean settled = false, windActive = false;
    /**
     * Mode 1 skips all colour-built images and makes paint draw no bars.
     */
    private int renderMode = 0;
    public final void onStart() {
    }
    public final boolean isSettled() {
        return this.settled;
    }
    public final GrassConfig getSettings() {
        return this.settings;
    }
    public SwayingGrassLayer(String source) {
        init(source);
    }
    /**
     * Reads params as [count, width, render mode, ground height]. A zero or negative count falls
     * back to 18 bars and a zero or negative width to 5.
     */
    public final void applySettings() {
        if (this.settings != null) {
            if (this.settings.params != null) {
                if (this.settings.params[0] > 0) {
                    this.blades = new int[this.settings.params[0]][3];
                } else {
                    this.blades = null;
                }
                if (this.settings.params[1] > 0) {
                    this.bladeWidth = this.settings.params[1];
                } else {
                    this.bladeWidth = 5;
                }
                this.renderMode = this.settings.params[2];
                if (this.settings.params[3] > 0) {
                    this.groundHeight = this.settings.params[3];
                } else {
                    this.groundHeight = 0;
                }
            }
            // images[0..2] are the backdrop, body and ground sources, each with its clip and
            // alpha; slots past the first are optional.
            if (this.settings.images != null) {
                if (this.settings.images[0] != null) {
                    this.tipImage = this.settings.images[0].getImage();
                    this.tipClip = this.settings.images[0].getClip();
                    this.alpha = this.settings.images[0].getAlpha();
                }
                if (this.settings.images.length > 1 && this.settings.images[1] != null) {
                    this.bodyImage = this.settings.images[1].getImage();
                    this.bodyClip = this.settings.images[1].getClip();
                    this.midAlpha = this.settings.images[1].getAlpha();
                }
                if (this.settings.images.length > 2 && this.settings.images[2] != null) {
                    this.shadowImage = this.settings.images[2].getImage();
                    this.shadowClip = this.settings.images[2].getClip();
                    this.bottomAlpha = this.settings.images[2].getAlpha();
                }
            }
            // Without a backdrop image, colors[0] gives the two ends of a gradient and an alpha at
            // index 3.
            if (this.tipImage == null) {
                if (this.settings.colors != null && this.settings.colors[0] != null) {
                    int rgb1 = this.settings.colors[0][0];
                    int rgb2 = this.settings.colors[0][1];
                    this.alpha = this.settings.colors[0][3];
                    if (this.renderMode != 1) {
                        // An alpha in 0..255 is ORed into the top byte of both colours; any other
                        // value means the colours already carry alpha, which is read back from the
                        // first colour.
                        if (this.alpha >= 0 && this.alpha < 0x100) {
                            rgb1 |= (this.alpha << 0x18);
                            rgb2 |= (this.alpha << 0x18);
                        } else {
                            this.alpha = (rgb1 >>> 0x18);
                        }
                        // Differing colours give a vertical gradient from rgb2 to rgb1, bladeWidth
                        // wide and as tall as the space above the ground. Equal colours give a
                        // solid image only when it is not fully opaque, since paint skips opaque
                        // images anyway.
                        if (rgb1 != rgb2) {
                            this.tipImage = Image.createRGBImage(
                                    ImageUtil.gradient(this.bladeWidth, getHeight()
                                            - this.groundHeight, rgb2, rgb1, 1),
                                    this.bladeWidth,
                                    getHeight() - this.groundHeight,
                                    true);
                        } else {
                            if (this.alpha != 0xff) {
                                this.tipImage = ImageUtil.solidImage(this.bladeWidth,
                                        getHeight() - this.groundHeight, rgb1);
                            }
                        }
                    }
                }
            } else if (this.alpha >= 0 && this.alpha < 0xff) {
                // A supplied image with partial alpha is cropped to its clip once here, and the
                // clip is cleared so paint does not crop it again. Its pixels are then rebuilt
                // with the alpha applied.
                if (this.tipClip != null) {
                    Image tip = this.tipImage;
                    int cx = this.tipClip.getX();
                    int cy = this.tipClip.getY();
                    int w = this.tipClip.getWidth();
                    int h = this.tipClip.getHeight();
                    this.tipImage = Image.createImage(tip, cx, cy, w, h,
                            Sprite.TRANS_NONE);
                    this.tipClip = null;
                }
                int[] imgData = ImageUtil.applyAlpha(this.tipImage,
                        this.alpha);
                int w = this.tipImage.getWidth();
                int h = this.tipImage.getHeight();
                this.tipImage = null;
                this.tipImage = Image.createRGBImage(
                        imgData, w, h, true);
            }
            // Body colours come from colors[1]. Index 2 is a mode value passed on to the gradient,
            // and a value of 2 or more forces the solid path.
            if (this.bodyImage == null) {
                if (this.settings.colors != null
                        && this.settings.colors.length > 1
                        && this.settings.colors[1] != null) {
                    int rgb1 = this.settings.colors[1][0],
                            rgb2 = this.settings.colors[1][1];
                    int opaque = this.settings.colors[1][2];
                    this.midAlpha = this.settings.colors[1][3];
                    if (this.renderMode != 1) {
                        if (this.midAlpha >= 0 && this.midAlpha < 0x100) {
                            rgb1 |= (this.midAlpha << 0x18);
                            rgb2 |= (this.midAlpha << 0x18);
                        } else {
                            this.midAlpha = (rgb1 >>> 0x18);
                        }
                        if (rgb1 != rgb2 && opaque < 2) {
                            this.bodyImage = Image.createRGBImage(
                                    ImageUtil.gradient(this.bladeWidth, getHeight()
                                            - this.groundHeight, rgb2, rgb1, opaque),
                                    this.bladeWidth,
                                    getHeight() - this.groundHeight,
                                    true);
                        } else {
                            // Solid body: every pixel is rgb1, and when rgb2 differs the top rows
                            // become the cap colour. paint shows those rows through the cap clip
                            // because it draws the body starting at the cap's own y.
                            if (this.midAlpha != 0xff) {
                                int[] imgData = ImageUtil.solidPixels(this.bladeWidth, getHeight()
                                        - this.groundHeight, rgb1);
                                if (rgb2 != rgb1) {
                                    // The cap region covers bladeWidth >> 1 rows of bladeWidth
                                    // pixels each (width 5 gives 5 * 2 = 10 pixels), cut to the
                                    // rows the image has.
                                    int tipLoc = Math.min(this.bladeWidth
                                            * (this.bladeWidth >> 1), imgData.length);
                                    // top rows take the second colour with its alpha inverted
                                    for (int i = 0; i < tipLoc; i++) {
                                        imgData[i] = rgb2 & 0xffffff | 0xff000000 - (rgb2 & ~0xffffff);
                                    }
                                }
                                // The alpha flag is true for any positive midAlpha, so with a zero
                                // alpha the pixels are drawn as opaque.
                                this.bodyImage = Image.createRGBImage(imgData,
                                        this.bladeWidth,
                                        getHeight() - this.groundHeight,
                                        (this.midAlpha > 0));
                            }
                        }
                    }
                }
            } else if (this.midAlpha >= 0 && this.midAlpha < 0xff) {
                // Same crop-then-apply-alpha step as the backdrop, done here for the body image.
                if (this.bodyClip != null) {
                    Image body = this.bodyImage;
                    int cx = this.bodyClip.getX();
                    int cy = this.bodyClip.getY();
                    int w = this.bodyClip.getWidth();
                    int h = this.bodyClip.getHeight();
                    this.bodyImage = Image.createImage(body, cx, cy, w, h,
                            Sprite.TRANS_NONE);
                    this.bodyClip = null;
                }
                int[] imgData = ImageUtil.applyAlpha(this.bodyImage,
                        this.midAlpha);
                int w = this.bodyImage.getWidth();
                int h = this.bodyImage.getHeight();
                this.bodyImage = null;
                this.bodyImage = Image.createRGBImage(imgData, w, h, true);
            }
            // The ground copy exists only with a positive ground height. Its images are
            // groundHeight rows tall and come from colors[2] or images[2] by the same rules as the
            // body.
            if (this.groundHeight > 0) {
                if (this.shadowImage == null) {
                    if (this.settings.colors != null
                            && this.settings.colors.length > 2
                            && this.settings.colors[2] != null) {
                        int rgb1 = this.settings.colors[2][0],
                                rgb2 = this.settings.colors[2][1];
                        int opaque = this.settings.colors[2][2];
                        this.bottomAlpha = this.settings.colors[2][3];
                        if (this.renderMode != 1) {
                            if (this.bottomAlpha >= 0 && this.bottomAlpha < 0x100) {
                                rgb1 |= (this.bottomAlpha << 0x18);
                                rgb2 |= (this.bottomAlpha << 0x18);
                            } else {
                                this.bottomAlpha = (rgb1 >>> 0x18);
                            }
                            if (rgb1 != rgb2 && opaque < 2) {
                                this.shadowImage = Image.createRGBImage(
                                        ImageUtil.gradient(this.bladeWidth,
                                                this.groundHeight, rgb2, rgb1, opaque),
                                        this.bladeWidth,
                                        this.groundHeight,
                                        true);
                            } else {
                                if (this.bottomAlpha != 255) {
                                    int[] imgData = ImageUtil.solidPixels(this.bladeWidth,
                                            this.groundHeight, rgb1);
                                    if (rgb2 != rgb1) {
                                        int tipLoc = Math.min(this.bladeWidth
                                                * (this.bladeWidth >> 1), imgData.length);
                                        // top rows take the second colour with its alpha inverted
                                        for (int i = 0; i < tipLoc; i++) {
                                            imgData[i] = rgb2 & 0xffffff | 0xff000000 - (rgb2 & ~0xffffff);
                                        }
                                    }
                                    this.shadowImage = Image.createRGBImage(
                                            imgData,
                                            this.bladeWidth, this.groundHeight, (this.bottomAlpha > 0));
                                }
                            }
                        }
                    }
                } else if (this.bottomAlpha >= 0 && this.bottomAlpha < 0xff) {
                    if (this.shadowClip != null) {
                        Image shadow = this.shadowImage;
                        int cx = this.shadowClip.getX();
                        int cy = this.shadowClip.getY();
                        int w = this.shadowClip.getWidth();
                        int h = this.shadowClip.getHeight();
                        this.shadowImage = Image.createImage(shadow, cx, cy, w, h,
                                Sprite.TRANS_NONE);
                        this.shadowClip = null;
                    }
                    int[] imgData = ImageUtil.applyAlpha(this.shadowImage,
                            this.bottomAlpha);
                    int w = this.shadowImage.getWidth();
                    int h = this.shadowImage.getHeight();
                    this.shadowImage = null;
                    this.shadowImage = Image.createRGBImage(imgData, w, h, true);
                }
            }
        }
        // Also reached when params was null, or when the count was not positive.
        if (this.blades == null) {
            this.blades = new int[18][3];
        }
        // Spacing spreads the spare width over the count-minus-one gaps, rounding up by adding
        // count minus 2. Width 100 with 18 bars of 2 leaves 64, and (64 + 16) / 17 = 4, so the
        // spacing is 6. At least two bars are needed, since the divisor is the count minus one.
        this.bladeSpacing = this.bladeWidth * this.blades.length;
        this.bladeSpacing = this.bladeWidth
                + ((getWidth() - this.bladeSpacing + this.blades.length - 2) / (this.blades.length - 1));
        // Caps start at half the bar width, the same rest value stepBlades resets them to.
        for (int x = 0; x < this.blades.length; x++) {
            this.blades[x][1] = this.bladeWidth >> 1;
        }
    }
    public final void setSettings(GrassConfig settings) {
        this.settings = settings;
    }
    /**
     * In render mode 1, or when hidden, nothing is drawn beyond super.paint.
     */
    protected final void paint(GraphicsContext g) {
        if (isHidden()) {
            return;
        }
        super.paint(g);
        // The saved clip is restored after each clipRect, because clipRect only narrows the
        // current clip.
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipWidth = g.getClipWidth();
        int prevClipHeight = g.getClipHeight();
        // A layer colour with alpha other than 0xff shifts all bar drawing one pixel right and one
        // pixel down.
        boolean isTranslucent = (getColor() >>> 0x18 != 0xff);
        int y = isTranslucent ? 1 : 0;
        int x = isTranslucent ? 1 : 0;
        if (this.renderMode != 1) {
            Image tip = this.tipImage,
                    body = this.bodyImage,
                    shadow = this.shadowImage;
             // Images with alpha 0xff are dropped. A clip still present here (because alpha was
             // outside 0..254 during applySettings) is cropped anew on each paint.
             tip = (this.alpha == 0xff || tip == null) ? null : tipClip != null ? Image.createImage(tip,
                            tipClip.getX(), tipClip.getY(),
                            tipClip.getWidth(), tipClip.getHeight(), Sprite.TRANS_NONE)
                     : tip;
             body = (this.midAlpha == 0xff || body == null) ? null : bodyClip != null ? Image.createImage(body,
                            bodyClip.getX(), bodyClip.getY(),
                            bodyClip.getWidth(), bodyClip.getHeight(), Sprite.TRANS_NONE)
                     : body;
             shadow = (groundHeight <= 0 || bottomAlpha == 0xff || shadow == null) ? null : shadowClip != null ? Image
                             .createImage(shadow,
                                     shadowClip.getX(), shadowClip.getY(),
                                     shadowClip.getWidth(), shadowClip.getHeight(), Sprite.TRANS_NONE)
                     : shadow;
            for (int i = 0; i < this.blades.length; i++) {
                if (tip != null) {
                    // The backdrop is drawn whole at every bar position.
                    g.drawImage(tip, x, y, 0);
                }
                // The body is clipped to a column of the bar's height rising from the ground line
                // and drawn from the top, so only its lower part shows. The cap is a second clip,
                // half the bar width tall, placed at the cap height.
                int bladeY = getHeight() - blades[i][0] - y - this.groundHeight;
                if (body != null) {
                    g.clipRect(x, bladeY, this.bladeWidth,
                            blades[i][0]);
                    g.drawImage(body, x, y, 0);
                    g.setClip(prevClipX, prevClipY,
                            prevClipWidth, prevClipHeight);
                    bladeY = getHeight() - blades[i][1] - y - this.groundHeight;
                    g.clipRect(x, bladeY, this.bladeWidth,
                            (this.bladeWidth >> 1));
                    g.drawImage(body, x, bladeY, 0);
                    g.setClip(prevClipX, prevClipY,
                            prevClipWidth, prevClipHeight);
                }
                if (shadow != null) {
                    int shadowY = getHeight() - groundHeight + 1;
                    // The ground copy scales the bar by groundHeight over the space above it: with
                    // height 100 and ground 20, a bar of 40 gives 40 * 20 / 80 = 10 rows, starting
                    // one below the ground line.
                    bladeY = (blades[i][0] * groundHeight / (getHeight() - groundHeight));
                    g.clipRect(x, shadowY, this.bladeWidth,
                            bladeY);
                    g.drawImage(shadow, x, shadowY, 0);
                    g.setClip(prevClipX, prevClipY,
                            prevClipWidth, prevClipHeight);
                    // The cap's copy sits at the scaled cap height below the ground line. The
                    // shadow image stays anchored at shadowY, so the clip shows its rows at that
                    // offset.
                    bladeY = (blades[i][1] * groundHeight / (getHeight() - groundHeight));
                    g.clipRect(x, shadowY + bladeY, this.bladeWidth,
                            (this.bladeWidth >> 1));
                    g.drawImage(shadow, x, shadowY, 0);
                    g.setClip(prevClipX, prevClipY,
                            prevClipWidth, prevClipHeight);
                }
                x += this.bladeSpacing;
            }
        }
    }
    /**
     * Zeroes all bar heights but leaves caps and fall counters as they are; marks wind active and
     * not settled.
     */
    public final void reset() {
        for (int i = 0; i < this.blades.length; i++) {
            blades[i][0] = 0;
        }
        windActive = true;
        settled = false;
    }
    /**
     * Rerolls every bar height and moves each cap one fall step; n is the height above the ground.
     */
    public final void gust() {
        windActive = false;
        int n = getHeight() - groundHeight,
                i;
        // lowerBound limits how far a bar may sit below its cap or differ from its left neighbour;
        // n = 80 gives 10. upperBound (n - 2) is the modulus for the first bar, so n must exceed 2
        // for it to be positive.
        int lowerBound = (n >> 3);
        int upperBound = n - 2;
        int totalBladeLength = 0;
        // First bar: a roll of 0..upperBound-1, then raised to cap minus lowerBound if it falls
        // further below. Cap 50, roll 30 and lowerBound 10 give 40.
        blades[0][0] = (Math.abs(AppEngine.random.nextInt())) % upperBound;
        if (blades[0][1] - blades[0][0] > lowerBound) {
            blades[0][0] = blades[0][1] - lowerBound;
        }
        totalBladeLength += blades[0][0];
        // The cap falls by damping times its counter, and the counter is then incremented. When
        // the cap drops under the bar it snaps to the bar and the counter restarts at 0.
        blades[0][1] -= (damping * (blades[0][2]++));
        if (blades[0][1] < blades[0][0]) {
            blades[0][1] = blades[0][0];
            blades[0][2] = 0;
        }
        for (i = 1; i < this.blades.length; ++i) {
            // Each later bar rolls below the mean of the bars before it; a zero mean leaves it at
            // 0.
            n = totalBladeLength / i;
            blades[i][0] = 0;
            if (n > 0) {
                blades[i][0] = (Math.abs(AppEngine.random.nextInt())) % n;
            }
            // The neighbour clamp keeps the step from the previous bar within lowerBound either
            // way, and the cap clamp after it may raise the bar again.
            if (blades[i - 1][0] - blades[i][0] > lowerBound) {
                blades[i][0] = blades[i - 1][0] - lowerBound;
            } else if (blades[i][0] - blades[i - 1][0] > lowerBound) {
                blades[i][0] = blades[i - 1][0] + lowerBound;
            }
            if (blades[i][1] - blades[i][0] > lowerBound) {
                blades[i][0] = blades[i][1] - lowerBound;
            }
            totalBladeLength += blades[i][0];
            blades[i][1] -= (damping * (blades[i][2]++));
            if (blades[i][1] < blades[i][0]) {
                blades[i][1] = blades[i][0];
                blades[i][2] = 0;
            }
        }
    }
    public final boolean isWindActive() {
        return this.windActive;
    }
    /**
     * Moves every cap one fall step without touching the heights. A cap at or below its bar goes
     * back to half the bar width rather than to the bar. settled stays true only if every cap has
     * come down.
     */
    public final void stepBlades() {
        settled = true;
        for (int i = 0; i < this.blades.length; i++) {
            blades[i][1] -= (damping * (blades[i][2]++));
            if (blades[i][1] > blades[i][0]) {
                settled = false;
            } else {
                blades[i][1] = this.bladeWidth >> 1;
            }
        }
    }
}
