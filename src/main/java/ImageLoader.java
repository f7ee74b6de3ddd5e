/*
 * Supplies the tilemap library with images for animation files. A lazily created single loader
 * maps each animation resource name and layer index to a PNG path, loads it, and, depending on the
 * filters value, adds mirrored or flipped copies in fixed array slots. loadImages returns whole
 * images and loadImageRegions cuts a rectangle out of a larger sheet; both load through loadImage.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import tilemap.ImageProvider;

public class ImageLoader implements ImageProvider
{
    private static ImageLoader instance;

    private ImageLoader()
    {
    }

    public static ImageLoader getInstance()
    {
        if (instance == null)
        {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Returns an array of 8 slots, of which only slot 0 (the image) and slot 1 (its horizontal
     * mirror, for filters 1 or 3) are filled here.
     */
    public Image[] loadImages(String name, int index, int filters)
    {
        Image[] images = new Image[8];
        String imgName = "";
        boolean mirrorH = false;
        int i = 0;
        // The loop keeps the last dot, so the extension is swapped for .png: "/a.anu" becomes
        // "/a.png". A name without a dot leaves imgName empty.
        for (i = 0; i < name.length(); i++)
        {
            if (name.charAt(i) == '.')
            {
                imgName = name.substring(0, i) + ".png";
            }
        }
        // Listed names override the derived path so they share another image, and for some of them
        // the index picks the image. An index with no branch keeps the derived name: "/op1.anu"
        // with index 2 loads "/op1.png".
        if (name.equals("/zhan.anu") || name.equals("/zhan2.anu") || name.equals("/zhan3.anu") || name.equals("/zhan4.anu") || name.equals("/luanwu.anu") || name.equals("/zhan5.anu"))
        {
            imgName = "/daoguang.png";
        }
        else if (name.equals("/qunbu.anu"))
        {
            imgName = "/jiaxue.png";
        }
        else if (name.equals("/qunbu2.anu"))
        {
            imgName = "/jiaxue2.png";
        }
        else if (name.equals("/lanjian.anu") || name.equals("/hongjian.anu"))
        {
            imgName = "/jian.png";
        }
        else if (name.equals("/dianzhan.anu"))
        {
            imgName = index == 0 ? "/quntishandian.png" : "/daoguang.png";
        }
        else if (name.equals("/juesha.anu"))
        {
            if(index == 0)
                imgName = "/quntishandian.png";
            else if(index == 1)
                imgName = "/huozhu.png";
            else
                imgName = "/bijipao.png";
        }
        else if(name.equals("/op1.anu"))
        {
            if(index == 0)
                imgName = "/jt1.png";
            else if(index == 1)
                imgName = "/jieping1.png";
        }
        else if(name.equals("/op2.anu"))
        {
            imgName = "/jt2.png";
        }
         else if(name.equals("/op3.anu"))
        {
            if(index == 0)
                imgName = "/jt3.png";
             else if(index == 1)
                imgName = "/bgpt2.png";
             else if(index == 2)
                imgName = "/jieping2.png";
                
        }
        else if(name.equals("/op4.anu"))
        {
            imgName = "/jt4.png";
        }
        images[0] = loadImage(imgName); 
        if (filters == 1 || filters == 3 || mirrorH == true)
        {
            images[1] = Image.createImage(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), Sprite.TRANS_MIRROR);
        }
        return images;
    }

    /**
     * Only "/staticbg/bg.anu" maps to a sheet, with index 0 or 1 selecting it. Slot 0 holds the
     * unflipped crop at x, y of width by height. Slot 1 holds a mirrored crop for filters 1 or 3,
     * and slot 2 a crop mirrored and turned 180 degrees, which is a vertical flip, for filters 2
     * or 3. Filters 0 fills only slot 0.
     */
    public Image[] loadImageRegions(String name, int index, int x, int y, int width, int height, int filters)
    {
        Image[] images = null;
        String imgName = "";
        boolean mirrorH = false;
        boolean mirrorV = false;
      if (name.equals("/staticbg/bg.anu"))
      {
          mirrorH = mirrorV = false;
          if(index == 0)
             imgName = "/staticbg/interface.png";
          else if(index == 1)
              imgName = "/staticbg/bg.png";
      }
        images = new Image[3];
        Image wholeImage = loadImage(imgName);
        images[0] = Image.createImage(wholeImage, x, y, width, height, Sprite.TRANS_NONE);
        if (filters == 1 || filters == 3 || mirrorH == true)
        {
            images[1] = Image.createImage(wholeImage, x, y, width, height, Sprite.TRANS_MIRROR);
        }
        if (filters == 2 || filters == 3 || mirrorV)
        {
            images[2] = Image.createImage(wholeImage, x, y, width, height, Sprite.TRANS_MIRROR_ROT180);
        }
        return images;
    }

    /**
     * Returns null instead of throwing when Image.createImage fails, for example when the resource
     * is missing.
     */
    public static Image loadImage(String name)
    {
        Image image = null;
        try
        {
            image = Image.createImage(name);
        }
        catch (Exception e)
        {

        }
        return image;
    }
}
