/*
 * Image widget whose picture is set from a GnValue that names an image. setData gets the name from
 * a list, a plain string or the first media address of a DtMedia value. It then loads the image
 * from the current app's file storage, falling back to a file path and then to a drawable
 * resource. getData returns the value last given to setData, or an empty PICTURES value if none
 * was given, and setRotation holds the image at a fixed angle through an animation.
 */
package com.obrolio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.ActionResolver;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourceManager;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.BitmapUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.StringUtils2;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.List;
import java.util.Map;

@SuppressLint("AppCompatCustomView")
public class GnImageView extends ImageView implements GnWidgetUIChanges, GnWidgetLifeCycle, GnWidgetDataChanges {

    public GnImageView(final Context context, int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
    }

    private static final String TAG = GnImageView.class.getName();
    /**
     * Value last passed to setData, kept even when its image failed to load; getData returns it.
     */
    GnValue data;

    Context context;
    /**
     * Set only by the first constructor; the inflation constructor leaves it at 0.
     */
    int orientation;

    public GnImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Returns true when the image was set or cleared, and false only if loading threw. A null
     * value, a null name or the literal text "null" clears the image.
     */
    @Override
    public boolean setData(GnValue gnValue) {
        // Start time for the speed log further down.
        long measuredTime = System.currentTimeMillis();
        if (gnValue == null) {
            Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG,  "setData() " +
                    "(id: "+ StringUtils2.getMapValue("android:id",getTag())+", type: NULL): NULL");
        } else {
            Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG,  "setData() (id: "+ StringUtils2.getMapValue("android:id",getTag())+", type: "+gnValue.getDatatype()+"): "+
                    gnValue.valueToString());
        }
        data = gnValue;
        if(data==null)
        {
            this.setImageDrawable(null);
            return true;
        }

        String imageName = null;

        if (data instanceof List){
            //se il dato è di tipo lista ritorno l'ultima immagine
            List gnv = (List) data;
            imageName = (String)gnv.get(gnv.size() - 1);
        }else if(data.getValue() instanceof String) {
            imageName=(String)data.getValue();
        }else {
            // Any other value is read as DtMedia, and its first media address becomes the name. A
            // failed cast or an empty address list is printed and leaves the name null, which
            // clears the image.
            try {
                if(data.getValue()!=null && ((DtMedia) data.getValue()).getMediaAddress() != null) {
                    imageName = ((DtMedia) data.getValue()).getMediaAddress().get(0).getMediaAddress();
                }else {
                    Logger2.logGroup(Logger2.LogGroup.OTHER, TAG, "No image in container skipping setting image to imageView "+
                            StringUtils2.getMapValue("android:id",getTag()));
                }
            }catch (Exception pex){
                pex.printStackTrace();
            }
        }

        if (imageName == null || imageName.equals("null")) {
            GnImageView.this.setImageDrawable(null);
            return true;
        }

        // First source: the current app's file storage, looked up by the row that holds this value
        // and by the image name.
        NamedInputStream namedInputStream = StorageManager.getInstance().getFileStorage(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()).getFileById(data.getContainingRow_Id(), imageName);
        try {
            if (namedInputStream != null) {
                //presa dal db
                GnImageView.this.setImageDrawable(Drawable.createFromStream(namedInputStream, namedInputStream.getName()));
                return true;
            }else{
                //presa da indirizzo absolute path
                Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "ImageView image not found in database, checking absolute path");
                Bitmap webDrawable = null;
                webDrawable = BitmapUtils.loadBitmapFromFile(imageName);
                if (webDrawable != null) {
                    Drawable drawable = new BitmapDrawable(context.getResources(), webDrawable);
                    this.setImageDrawable(drawable);
                    return true;
                }else{
                    //presa da folder drawable
                    Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "ImageView image not found by absolute path, checking drawable folder");
                    this.setImageDrawable(ResourceManager.getInstance().loadDrawable(imageName).getDrawable());
                }
            }
            // Only reached on the drawable-resource path, since the two earlier sources return
            // before this log.
            Logger2.logGroup(Logger2.LogGroup.SPEED, TAG, "setData END : "+(System.currentTimeMillis()-measuredTime)/1000.0D);
        } catch (Exception pex) {
            pex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Never returns null: a missing value is replaced by an empty PICTURES value, which is stored
     * so that later calls return that same object.
     */
    @Override
    public GnValue getData() {
        if (data == null) {
            GnValue tmpValue = new GnValue();
            tmpValue.setDatatype(DataType.PICTURES);
            data = tmpValue;
        }
        Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "getData() " +
                "(id: "+ StringUtils2.getMapValue("android:id",getTag())+", type: "+data.getDatatype()+"): "+
                data.getValue());
        return data;
    }

    /**
     * Overrides View.setRotation without calling super, so the view's own rotation property stays
     * unchanged. Angles outside -90 to 90 show an error dialog and are ignored; e.g. 45 is
     * accepted and 120 is not.
     */
    @Override
    public void setRotation(final float alpha) {
        if (!(alpha <= 90 && alpha >= -90)) {
            DialogHelper.showErrorDialog(this.getClass().getName() + ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxGnImageViewErrorInvalidAngle"));
            return;
        }

        // Start and end angles are both alpha, so the animation holds the image at that angle
        // around its centre instead of turning it.
        final RotateAnimation rotateAnim = new RotateAnimation(alpha, alpha, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setRepeatCount(Animation.INFINITE);
        rotateAnim.setRepeatMode(Animation.INFINITE);
        setAnimation(rotateAnim);
    }

    /**
     * Enabling and disabling are delegated to the shared ViewUtils helpers.
     */
    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(this);
    }

    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(this);
    }

    @Override
    public void setupWidget() {
        // n. a. (on purpose)
    }

    @Override
    public void removeWidget() {
        // n. a. (on purpose)
    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver configuration) {
        // n. a. (on purpose)
    }

    /**
     * Returns false for every method name, so this widget handles no gn: attribute.
     */
    @Override
    public boolean invokeObrolioMethod(String obrolioId, View widget, String obrolioMethod, String methodParams, XmlLayoutInflater xmlLayoutInflater) {
        // n. a. (on purpose - none called here)
        return false;
    }

    /**
     * The image can only be replaced through setData, never appended to.
     */
    @Override
    public boolean addData(GnValue gnValue) {
        // n. a. (on purpose)
        return false;
    }

    @Override
    public void backLoad() {
        // n. a. (on purpose)
    }

    @Override
    public Map layoutConfiguration() {
        // n. a. (on purpose)
        return null;
    }

    @Override
    public Map storageConfiguration() {
        // n. a. (on purpose)
        return null;
    }

    @Override
    public void onAllMethodsInvoked(View widget) {
        // n. a. (on purpose)
    }

    @Override
    public void onSetTagComplete(Object tag) {
        // n. a. (on purpose)
    }

}
