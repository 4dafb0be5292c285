/*
 * Manages up to five item photos taken with the camera app. captureIntent creates an empty
 * capture_ file in the cache folder and hands the camera a FileProvider URI for it. finishCapture
 * then checks that file, applies its EXIF rotation and re-encodes it as a JPEG for OCR, plus a
 * WebP for the marketplace when retention is on, before deleting the capture. photos and
 * listingPhotos are parallel lists, with null in listingPhotos where no WebP exists. Every delete
 * or restore first checks that the path sits directly in the cache folder.
 */
package it.alviro.vendite.dev;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.UUID;

final class NewCardPhotos {
    /**
     * MAX_COUNT caps both the photo list and captureIntent; OCR_MAX_BYTES is the size ceiling for
     * each stored JPEG.
     */
    static final int CAPTURE_REQUEST = 7627; static final int MAX_COUNT=5; static final int OCR_MAX_BYTES=8*1024*1024;
    /**
     * photos and listingPhotos must stay index-aligned; pending holds the capture file still
     * waiting for the camera result.
     */
    private final Activity owner; private final ArrayList<String> photos=new ArrayList<>(); private final ArrayList<String> listingPhotos=new ArrayList<>(); private boolean keepForMarketplace=false; private String pending;
    /**
     * Old leftovers from earlier sessions are swept as soon as the helper is built.
     */
    NewCardPhotos(Activity owner) { this.owner=owner; cleanupAbandonedCache(); }

    private void cleanupAbandonedCache() {
        File[] files = new File(owner.getCacheDir(), "newcard_photos").listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        for (File file : files) {
            String name = file.getName();
            // Only files with this class's prefixes and extensions, older than 30 minutes
            // (1,800,000 ms), are deleted; a capture modified 20 minutes ago survives.
            if (file.isFile() && (name.startsWith("capture_") || name.startsWith("photo_") || name.startsWith("listing_")) && (name.endsWith(".jpg") || name.endsWith(".webp")) && now - file.lastModified() > 30L * 60L * 1000L) file.delete();
        }
    }

    /**
     * paths returns a copy, so callers cannot change the internal list.
     */
    int count(){return photos.size();} ArrayList<String> paths(){return new ArrayList<>(photos);}
    /** Immagini WebP per il marketplace, limitate ai file presenti nella cache delle foto. */
    ArrayList<String> marketplacePaths(){ ArrayList<String> out=new ArrayList<>(); for(String p:listingPhotos) if(p!=null&&isOwnFile(p)) out.add(p); return out; }
    /**
     * Turning retention off deletes the WebP files but sets entries to null instead of removing
     * them, so indexes still match photos; turning it on affects only later captures.
     */
    void setMarketplaceRetention(boolean v){keepForMarketplace=v; if(!v){for(String s:listingPhotos) if(isOwnFile(s)) new File(s).delete(); for(int i=0;i<listingPhotos.size();i++) listingPhotos.set(i,null);}}
    /**
     * Keeps at most five existing JPEGs and derives each WebP name, e.g. .../photo_ab12.jpg
     * becomes .../listing_ab12.webp, kept only if retention is on and the file exists, so
     * setMarketplaceRetention must run before restore.
     */
    String pendingPath(){return pending;} void restore(ArrayList<String> values,String pendingPath){photos.clear(); listingPhotos.clear(); if(values!=null) for(String s:values) if(photos.size()<MAX_COUNT && isOwnFile(s)&&new File(s).isFile()){photos.add(s); String w=s.replaceFirst("[\\\\/]photo_([^\\\\/]+)\\.jpg$","/listing_$1.webp"); listingPhotos.add(keepForMarketplace&&isOwnFile(w)&&new File(w).isFile()?w:null);} pending=isOwnFile(pendingPath)?pendingPath:null;}
    private File directory(){File d=new File(owner.getCacheDir(),"newcard_photos"); if(!d.isDirectory()&&!d.mkdirs()) throw new IllegalStateException("Archivio foto temporaneo non accessibile"); return d;}
    private boolean isOwnFile(String path){
        if(path==null) return false;
        // Compares the canonical cache folder with the canonical parent, so paths in subfolders or
        // resolving elsewhere through .. give false; any exception also gives false.
        try{return directory().getCanonicalFile().equals(new File(path).getCanonicalFile().getParentFile());}catch(Exception e){return false;}
    }
    /**
     * The empty file must exist before the camera writes into it; setting ClipData lets the read
     * and write grant flags reach the camera app.
     */
    Intent captureIntent() throws Exception { if(photos.size()>=MAX_COUNT) throw new IllegalStateException("Massimo cinque fotografie per oggetto"); discardPending(); File file=new File(directory(),"capture_"+UUID.randomUUID()+".jpg"); if(!file.createNewFile()) throw new IllegalStateException("Foto temporanea non creata"); pending=file.getAbsolutePath(); Uri uri=FileProvider.getUriForFile(owner,owner.getPackageName()+".photo_fileprovider",file); Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION); intent.setClipData(ClipData.newRawUri("ALVIRO photo",uri)); return intent; }
    void discardPending(){ if(isOwnFile(pending)) new File(pending).delete(); pending=null; }
    /**
     * The same index is removed from both lists to keep them aligned.
     */
    void remove(int index){if(index<0||index>=photos.size())return; String path=photos.remove(index); if(isOwnFile(path)) new File(path).delete(); String market=listingPhotos.remove(index); if(isOwnFile(market)) new File(market).delete();}
    /**
     * Also resets retention, so the next item starts without marketplace WebP files.
     */
    void clear(){discardPending(); for(String s:photos) if(isOwnFile(s)) new File(s).delete(); for(String s:listingPhotos) if(isOwnFile(s)) new File(s).delete(); photos.clear(); listingPhotos.clear(); keepForMarketplace=false;}
    void finishCapture() throws Exception {
        if(!isOwnFile(pending)) throw new IllegalStateException("Foto non autorizzata"); File source=new File(pending);
        // Accepted capture size is 1000 bytes to 24 MB.
        if(!source.isFile()||source.length()<1000||source.length()>24L*1024*1024) throw new IllegalArgumentException("Fotografia assente o troppo grande");
        // A bounds-only decode reads the dimensions without allocating pixels.
        BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true; BitmapFactory.decodeFile(source.getAbsolutePath(),bounds);
        // The product is computed as long so large dimensions cannot overflow int before the
        // 80-megapixel check.
        if(bounds.outWidth<100||bounds.outHeight<100||(long)bounds.outWidth*bounds.outHeight>80_000_000L) throw new IllegalArgumentException("Dimensioni fotografia non valide");
        // Halves until the longer side is at most 6000: 13000x9000 gives 6500 at sample 2, then
        // 3250 at sample 4.
        int sample=1; while(Math.max(bounds.outWidth/sample,bounds.outHeight/sample)>6000) sample*=2;
        BitmapFactory.Options options=new BitmapFactory.Options(); options.inSampleSize=sample; Bitmap bitmap=BitmapFactory.decodeFile(source.getAbsolutePath(),options); if(bitmap==null) throw new IllegalArgumentException("JPEG non leggibile");
        try{
            // Only the three plain rotations are handled; any other orientation value leaves the
            // bitmap unrotated.
            ExifInterface exif=new ExifInterface(source.getAbsolutePath()); int orientation=exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL); int rotation=orientation==ExifInterface.ORIENTATION_ROTATE_90?90:orientation==ExifInterface.ORIENTATION_ROTATE_180?180:orientation==ExifInterface.ORIENTATION_ROTATE_270?270:0;
            // createBitmap can return the same bitmap, so the original is recycled only when a new
            // one was made.
            if(rotation!=0){Matrix matrix=new Matrix(); matrix.postRotate(rotation); Bitmap r=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true); if(r!=bitmap){bitmap.recycle(); bitmap=r;}}
            byte[] jpeg=null; int[] ocrQualities={94,90,86,82,80};
            // Qualities are tried from highest down and the first output within 8 MB is kept; if
            // all exceed it, jpeg stays null.
            for(int ocrQuality:ocrQualities){ByteArrayOutputStream out=new ByteArrayOutputStream(); if(!bitmap.compress(Bitmap.CompressFormat.JPEG,ocrQuality,out)) throw new IllegalStateException("Codifica JPEG OCR non riuscita"); if(out.size()<=OCR_MAX_BYTES){jpeg=out.toByteArray();break;}}
            if(jpeg==null) throw new IllegalStateException("Dettagli troppo grandi per il trasporto OCR; scatta una foto ravvicinata");
            byte[] market=null;
            Bitmap marketBitmap=null;
            if(keepForMarketplace){try{
                    marketBitmap=bitmap; int maxSide=Math.max(bitmap.getWidth(),bitmap.getHeight());
                    // Scales the longer side to 2000 keeping proportions: 4000x3000 becomes
                    // 2000x1500.
                    if(maxSide>2000){double scale=2000.0/maxSide; marketBitmap=Bitmap.createScaledBitmap(bitmap,Math.max(1,(int)(bitmap.getWidth()*scale)),Math.max(1,(int)(bitmap.getHeight()*scale)),true);}
                    // Tries qualities 90, 80, 70, 60 and 50 until the WebP fits in 3 MB.
                    for(int q=90;q>=50;q-=10){ByteArrayOutputStream out=new ByteArrayOutputStream(); if(!marketBitmap.compress(Bitmap.CompressFormat.WEBP,q,out)) throw new IllegalStateException("Codifica WebP non riuscita"); if(out.size()<=3*1024*1024){market=out.toByteArray();break;}}
                    if(market==null) throw new IllegalStateException("WebP oltre 3 MB");
                }finally{if(marketBitmap!=null&&marketBitmap!=bitmap)marketBitmap.recycle();}}
            // One UUID names both files, which is how restore pairs a JPEG with its WebP.
            String id=UUID.randomUUID().toString(); File target=new File(directory(),"photo_"+id+".jpg"); File marketTarget=keepForMarketplace?new File(directory(),"listing_"+id+".webp"):null;
            try{
                // sync forces the bytes to storage before the path is recorded.
                try(FileOutputStream output=new FileOutputStream(target)){output.write(jpeg); output.getFD().sync();}
                if(marketTarget!=null)try(FileOutputStream output=new FileOutputStream(marketTarget)){output.write(market); output.getFD().sync();}
                // The lists change only after both writes succeed; on failure both files are
                // deleted and the error rethrown with the lists untouched.
                photos.add(target.getAbsolutePath()); listingPhotos.add(marketTarget==null?null:marketTarget.getAbsolutePath());
            }catch(Exception e){target.delete(); if(marketTarget!=null)marketTarget.delete(); throw e;}
            // The capture is deleted only on success; any earlier failure leaves pending for a
            // retry or discardPending.
            discardPending();
        }finally{bitmap.recycle();}
    }
    /**
     * inSampleSize 8 decodes at one eighth of each side; an index out of range gives null.
     */
    Bitmap thumbnail(int index){if(index<0||index>=photos.size())return null; BitmapFactory.Options o=new BitmapFactory.Options(); o.inSampleSize=8; return BitmapFactory.decodeFile(photos.get(index),o);}
}
