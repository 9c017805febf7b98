/*
 * Base for page widgets: it holds the widget's pixel position and size, its context, and an
 * optional activator pin that toggles the widget. The constructor stores the geometry, keeping
 * original copies, and builds the pin ImageView when a pin position and icon are given. Subclasses
 * then build their own view and implement addToView, hide and show. A pin click calls
 * changeVisibility, which flips the visibility flag and calls show or hide. The margin helpers
 * read the display size through the context, which must be an Activity.
 */
package com.meldalia.android.widgetutils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldalia.android.utils.FSUtils;

import java.io.File;

public abstract class Widget {

    private Number mId;
    public Number getId() { return mId; }

    protected String type;
    protected Context context;

    protected Integer widgetPx, originalWidgetPx;
    protected Integer widgetPy, originalWidgetPy;
    protected Integer widgetWidth, originalWidgetWidth;
    protected Integer widgetHeight, originalWidgetHeight;

    protected Integer activatorWidth;
    protected Integer activatorHeight;
    protected Integer originalActivatorWidth;
    protected Integer originalActivatorHeight;
    protected boolean activatorPresence;

    protected Integer activatorPx, originalActivatorPx;
    protected Integer activatorPy, originalActivatorPy;

    protected String activatorIconPath;
    protected boolean visibility; //true ver    false esconder

    private String mCatalogId;

    protected Widget(Number id, Integer px, Integer py, Integer w, Integer h, String type, Context context,
                     Integer actX, Integer actY, String actIcon, int actWidht, int actHeight, String catalogId){
        mId = id;
        this.context = context;
        this.type = type;
        this.widgetPx = px;
        this.activatorWidth = actWidht;
        this.activatorHeight = actHeight;
        mCatalogId = catalogId;
        this.originalWidgetPx = this.widgetPx;

        this.widgetPy = py;
        this.originalWidgetPy = this.widgetPy;

        this.widgetWidth = w;
        this.originalWidgetWidth = this.widgetWidth;

        this.widgetHeight = h;
        this.originalWidgetHeight = this.widgetHeight;

        this.activatorPx = actX;
        this.originalActivatorPx = this.activatorPx;

        this.activatorPy = actY;
        this.originalActivatorPy = this.activatorPy;

        this.activatorIconPath = actIcon;
        this.visibility = true;

        //Verificando se o widget tem activator
        if(activatorPx == 0 || activatorPy == 0 || activatorIconPath == null){
            // actX and actY are unboxed in this check, so they must be non-null. A coordinate of 0
            // or a null icon means no pin, so a pin placed at x 0 or y 0 is treated as absent.
            this.activatorPresence = false;
        }else{
            this.activatorPresence = true;
        }

        if(activatorPresence){
            // This runs inside the superclass constructor, before subclass fields are assigned.
            // Subclasses read activatorPresence afterwards so their view starts hidden.
            createActivator(actX,actY,actIcon);
        }
    }

    /**
     * Returns the free space between the widget's right edge and the display's right edge, which
     * is negative when the widget extends past it. The cast requires context to be an Activity.
     */
    int getRightMargin(int leftMargin) {

        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int rightMargin = width - (widgetWidth + leftMargin);
        return rightMargin;
    }

    /**
     * Same as getRightMargin on the vertical axis: display height 1920, widgetHeight 500 and
     * topMargin 1500 give -80.
     */
    int getBottomMargin(int topMargin) {
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        int bottomMargin = height - (widgetHeight + topMargin);
        return bottomMargin;
    }

    public void changeVisibility(){

        // The flag is flipped first, so show and hide run with the new state. The show methods of
        // WVideo and WVideoYoutube make the view visible only when the flag is true.
        this.visibility = !this.visibility;

        if(this.visibility){
            show();
        }else{
            hide();
        }
    }

    /**
     * Atributos gerenciamento da imagem ao fazer zoom e arrastar a tela
     */
    //Imagem do Ativador responsável por exibir ou esconder  os Widgets na tela
    protected Matrix matrix;
    protected Bitmap bitmap;
    protected ImageView imageView; // atividade do widget
    private String path;

    // Cria uma nova imagem para cada ativador
    private void createActivator(Integer actX, Integer actY, String actIcon) {

        // A widget with a pin starts hidden, and the first click flips this to true and shows it.
        this.visibility = false;

        matrix = new Matrix();

        this.imageView = new ImageView(context);

        imageView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                changeVisibility();
            }
        });
        imageView.setImageMatrix(matrix);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        String package_name = context.getApplicationContext().getPackageName();

        //File to ico folder, this is the case when there is
        // a pin button to hide or show some widget as a cloud image
        FSUtils utils = new FSUtils(context);
        File catalogPath = utils.getCatalogPath(mCatalogId);
        // The icon is read from files/ico inside the catalog folder that FSUtils gives for
        // mCatalogId.
        path = catalogPath.getAbsolutePath() + "/files/ico/" + activatorIconPath;

        Bitmap first = BitmapFactory.decodeFile(path);
        // A missing or undecodable icon leaves first null, and the pin then shows no image.
        bitmap = first != null ? Bitmap.createBitmap(first) : null;
        imageView.setImageBitmap(bitmap);

        //Salvando as dimensões originais
        this.originalActivatorWidth = this.activatorWidth;
        this.originalActivatorHeight = this.activatorHeight;

        imageView.setLayoutParams(setActParams());
    }

    private RelativeLayout.LayoutParams setActParams() {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.activatorWidth, this.activatorHeight);

        params.leftMargin = this.activatorPx;
        params.topMargin = this.activatorPy;

        // Unlike the widget helpers, the activator helpers return absolute values, so any gap or
        // overflow other than exactly zero becomes a negative margin. Example: display 1080 with a
        // pin 100 wide at x 900 leaves 80, so rightMargin is -80. At x 1000 the overflow of 20
        // also gives -20.
        int rightMargin = getActivatorRightMargin(params.leftMargin);
        int bottomMargin = getActivatorBottomMargin(params.topMargin);

        if(rightMargin > 0 ){
            params.rightMargin = -rightMargin;
        }

        if(bottomMargin > 0){
            params.bottomMargin = -bottomMargin;
        }

        return params;
    }

    private int getActivatorRightMargin(int leftMargin) {

        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int rightMargin = Math.abs(this.activatorWidth +  leftMargin - width);
        return rightMargin;
    }

    private int getActivatorBottomMargin(int topMargin) {
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        int bottomMargin = Math.abs(this.activatorHeight +  topMargin - height);
        return bottomMargin;
    }


    //	 Método para fazer as translações matriciais, responsável por arrastar o widget.
    public void translateActivator(float x,float y) {

        // Without a pin there is no matrix or image view, so the call does nothing.
        if(imageView != null){
            // The stored position follows the matrix translation, rounded once, so fractional
            // moves do not drift from what is drawn: two moves of 0.5 shift both by 1.
            float[] values = new float[9];
            matrix.getValues(values);
            this.activatorPx = Math.round(this.originalActivatorPx + values[Matrix.MTRANS_X] + x);
            this.activatorPy = Math.round(this.originalActivatorPy + values[Matrix.MTRANS_Y] + y);

            matrix.postTranslate(x, y);
            imageView.setImageMatrix(matrix);
        }
    }

    protected int convertDpToPixels(float dp){
        Resources resource = context.getResources();
        DisplayMetrics metrics = resource.getDisplayMetrics();
        // The result is truncated toward zero: 200 dp at 480 dpi is 600 px, and 1.5 dp at 160 dpi
        // is 1 px.
        float px = dp * (metrics.densityDpi/160f);
        return (int) px;
    }

    public String getType(){
        return this.type;
    }

    public void setType(String type){
        this.type = type;
    }

    public abstract void addToView(ViewGroup viewGroup);

    public abstract void hide();

    public abstract void show();
}
