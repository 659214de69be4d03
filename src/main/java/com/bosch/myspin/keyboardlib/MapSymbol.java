package com.bosch.myspin.keyboardlib;

/**
 * Each instance registers itself in MapSymbolRegistry.mMySpinSymbolList and mirrors every property
 * change into the web view as a script call keyed by symbolId. The getters return the last value
 * set from Java, not a value read back from the script.
 */
public class MapSymbol {

    // the symbolId (array index of the symbol)
    private final int symbolId;
    // holds the fillColor value
    private int fillColor;
    // holds the path value
    private String path;
    // holds the rotation value
    private float rotation;
    // holds the scale value
    private float scale;
    // holds the strokeColor value
    private int strokeColor;
    // holds the strokeOpacity value
    private float strokeOpacity;
    // holds the strokeWeight value
    private float strokeWeight;

    public MapSymbol() {
        // The symbol is added before the size is read, so symbolId is the index this instance
        // holds in the list right after insertion. It matches the list only while no earlier entry
        // is removed.
        MapSymbolRegistry.mMySpinSymbolList.add(this);
        symbolId = MapSymbolRegistry.mMySpinSymbolList.size() - 1;
        // The script-side symbol is set up here, before any setter can run. Every later command
        // addresses it by the same id.
        WebViewBridge.webViewExecuteCommand("javascript:mySpinSymbolInit(" + symbolId + ")");
        fillColor = 0;
        path = null;
        rotation = 0;
        scale = 1;
        strokeColor = 0;
        strokeOpacity = 1;
        // These defaults are only stored on the Java side, and no command is sent for them. The
        // stroke weight starts at the initial scale, which is 1.
        strokeWeight = scale;
    }

    /**
     * @return the fillColor
     */
    public int getFillColor() {
        return fillColor;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the rotation
     */
    public float getRotation() {
        return rotation;
    }

    /**
     * @return the scale
     */
    public float getScale() {
        return scale;
    }

    /**
     * @return the strokeColor
     */
    public int getStrokeColor() {
        return strokeColor;
    }

    /**
     * @return the strokeOpacity
     */
    public float getStrokeOpacity() {
        return strokeOpacity;
    }

    /**
     * @return the strokeWeight
     */
    public float getStrokeWeight() {
        return strokeWeight;
    }

    /**
     * Sets the fill color. The color can be defined using one of the color resources or using integers:
     * <pre>
     * <code>
     * {@link android.graphics.Color.WHITE}       
     * {@link android.graphics.Color.BLACK}      
     * {@link android.graphics.Color.RED}        
     * {@link android.graphics.Color.GREEN}     
     * {@link android.graphics.Color.BLUE}        
     * {@link android.graphics.Color.CYAN}        
     * {@link android.graphics.Color.MAGENTA}     
     * {@link android.graphics.Color.YELLOW}      
     * {@link android.graphics.Color.LTGRAY}      
     * {@link android.graphics.Color.GRAY}        
     * {@link android.graphics.Color.DKGRAY}       
     * </code>
     * </pre>
     * 
     * @param color
     *            the color int value
     * @return the same instance of the MapSymbol
     */
    public MapSymbol fillColor(int color) {

        // The registry splits the colour int into an alpha value and a colour string. The script
        // call takes both, with the colour string quoted.
        double alpha = MapSymbolRegistry.convertAlpha(color);
        String fillColor = MapSymbolRegistry.convertColor(color);
        WebViewBridge.webViewExecuteCommand("javascript:mySpinSymbolFillColor("+symbolId+", " + alpha + ", \"" + fillColor + "\")");

        this.fillColor = color;
        return this;
    }

    /**
     * Sets the symbol path to use a predefined one. The available symbols are:
     * <pre>
     * <code>
     * {@link SymbolPath.BACKWARD_CLOSED_ARROW} 
     * {@link SymbolPath.BACKWARD_OPEN_ARROW}      
     * {@link SymbolPath.CIRCLE} 
     * {@link SymbolPath.FORWARD_CLOSED_ARROW}
     * {@link SymbolPath.FORWARD_OPEN_ARROW}
     * </code>
     * </pre>
     *  
     * @param path path constant of any of the predefined pathes
     * @return the same instance of the MapSymbol
     */
    public MapSymbol path(String path) {
        // The five predefined constant names are sent unquoted, so the script evaluates them as
        // expressions. Any other value is sent quoted as a literal path string. A null path throws
        // NullPointerException here, before anything is sent or stored.
        if (path.equals("google.maps.SymbolPath.BACKWARD_CLOSED_ARROW")||path.equals("google.maps.SymbolPath.BACKWARD_OPEN_ARROW")||path.equals("google.maps.SymbolPath.CIRCLE")||path.equals("google.maps.SymbolPath.FORWARD_CLOSED_ARROW")||path.equals("google.maps.SymbolPath.FORWARD_OPEN_ARROW")) {
            WebViewBridge.webViewExecuteCommand("javascript:mySpinSymbolPath(" + symbolId + ", " + path + ")");
        } else
            WebViewBridge.webViewExecuteCommand("javascript:mySpinSymbolPath(" + symbolId + ", \"" + path + "\")");

        // The field is updated only after the command has been issued.
        this.path = path;
        return this;
    }

    /**
     * Sets the rotation degree for the symbol
     * 
     * @param rotation
     *            the rotation degree
     * @return the same instance of the MapSymbol
     */
    public MapSymbol rotation(float rotation) {
        WebViewBridge.webViewExecuteCommand("javascript:mySpinSymbolRotation(" + symbolId + ", " + rotation + ")");
        this.rotation = rotation;
        return this;
    }

    /**
     * Sets the scale of the symbol
     * 
     * @param scale
     *            the scale (the default scaling value is 1)
     * @return the same instance of the MapSymbol
     */
    public MapSymbol scale(float scale) {
        WebViewBridge.webViewExecuteCommand("javascript:mySpinSymbolScale(" + symbolId + ", " + scale + ")");
        this.scale = scale;
        return this;
    }

    /**
     * Sets the stroke color.
     * 
     * @param color
     *            the color value
     * @return the same instance of the MapSymbol
     */
    public MapSymbol strokeColor(int color) {
        double alpha = MapSymbolRegistry.convertAlpha(color);
        String strokeColor = MapSymbolRegistry.convertColor(color);
        WebViewBridge.webViewExecuteCommand("javascript:mySpinSymbolStrokeColor("+symbolId+", " + alpha + ", \"" + strokeColor + "\")");
        this.strokeColor = color;
        return this;
    }

    /**
     * Sets the stroke opacity value
     * 
     * @param alpha
     *            the stroke alpha (opacity) value
     * @return the same instance of the MapSymbol
     */
    public MapSymbol strokeOpacity(float alpha) {
        WebViewBridge.webViewExecuteCommand("javascript:mySpinSymbolStrokeOpacity(" + symbolId + ", " + alpha + ")");
        this.strokeOpacity = alpha;
        return this;
    }

    /**
     * Sets the stroke weight float value
     * 
     * @param weight
     *            the stroke weight
     * @return the same instance of the MapSymbol
     */
    public MapSymbol strokeWeight(float weight) {
        WebViewBridge.webViewExecuteCommand("javascript:mySpinSymbolStrokeWeight(" + symbolId + ", " + weight + ")");
        this.strokeWeight = weight;
        return this;
    }

    /**
     * This is package-visible and equals the symbol's index in the registry list at construction.
     */
    protected int getId() {
        return symbolId;
    }

}
