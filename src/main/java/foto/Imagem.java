package foto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLConnection;

/**
 * Foto a enviar: o bitmap redimensionado e o tipo MIME do arquivo de origem.
 */
public class Imagem {

    private Bitmap bitmap;
    private String mime;

    public void setResizedBitmap(File arquivo, int largura, int altura) {
        Bitmap original = BitmapFactory.decodeFile(arquivo.getPath());
        if (original != null) {
            bitmap = Bitmap.createScaledBitmap(original, largura, altura, true);
        }
    }

    public void setMimeFromImgPath(String caminho) {
        mime = URLConnection.guessContentTypeFromName(caminho);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getMime() {
        return mime;
    }

    /** O bitmap no formato do seu tipo MIME (PNG ou JPEG), em Base64. */
    public String getBitmapBase64() {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        bitmap.compress("image/png".equals(mime) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, saida);
        return Base64.encodeToString(saida.toByteArray(), Base64.DEFAULT);
    }
}
