import javax.microedition.lcdui.Image;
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
     * Maps an animation file name to its image, by default the same path with the extension
     * changed to .png; entries 1 onward stay null unless filled below.
     */
    public Image[] loadImages(String name, int index, int isImageSprite)
    {
        Image[] imgSrc = new Image[8];
        String imgName = "";
        boolean mask = false;
        int i = 0;
        // The last dot in the name decides where the extension is cut off.
        for (i = 0; i < name.length(); i++)
        {
            if (name.charAt(i) == '.')
            {
                imgName = name.substring(0, i) + ".png";
            }
        }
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
        // loadImage returns null on failure, and the mirrored copy below would then fail on the
        // null image.
        imgSrc[0] = loadImage(imgName); 
        if (isImageSprite == 1 || isImageSprite == 3 || mask == true)
        {
            // Modes 1 and 3 also store a horizontally mirrored copy in slot 1.
            imgSrc[1] = Image.createImage(imgSrc[0], 0, 0, imgSrc[0].getWidth(), imgSrc[0].getHeight(), 2);
        }
        return imgSrc;
    }

    public Image[] loadImageRegions(String name, int index, int x, int y, int width, int height, int isImageSprite)
    {
        Image[] imgSrc = null;
        String imgName = "";
        boolean mask = false;
        boolean tk = false;
      if (name.equals("/staticbg/bg.anu"))
      {
          mask = tk = false;
          if(index == 0)
             imgName = "/staticbg/interface.png";
          else if(index == 1)
              imgName = "/staticbg/bg.png";
      }
        imgSrc = new Image[3];
        Image imgSrcall = loadImage(imgName);
        // The region is cut from the whole image; it must lie inside it or createImage throws.
        imgSrc[0] = Image.createImage(imgSrcall, x, y, width, height, 0);
        if (isImageSprite == 1 || isImageSprite == 3 || mask == true)
        {
            imgSrc[1] = Image.createImage(imgSrcall, x, y, width, height, 2);
        }
        // Modes 2 and 3 store a vertically mirrored copy in slot 2.
        if (isImageSprite == 2 || isImageSprite == 3 || tk)
        {
            imgSrc[2] = Image.createImage(imgSrcall, x, y, width, height, 1);
        }
        return imgSrc;
    }

    /**
     * Any loading failure is swallowed and returns null.
     */
    public static Image loadImage(String name)
    {
        Image imageSrc = null;
        try
        {
            imageSrc = Image.createImage(name);
        }
        catch (Exception e)
        {

        }
        return imageSrc;
    }
}
