/**
 * This class contains all of the configuration settings for rendering.
 */
public class GraphicsConfig
{
/********************************************************************************/
/*										*/
/*   Types								*/
/*										*/
/********************************************************************************/

public static final int STEREOMODE_ANAGLYPH    = 0;
/**
 * Stereo modes use 0 to 4, and -1 means no stereo.
 */
public static final int STEREOMODE_COLORCODE   = 1;
public static final int STEREOMODE_SINGLE      = 2;
public static final int STEREOMODE_CROSSEYE    = 3;
public static final int STEREOMODE_PARALLEL    = 4;
public static final int STEREOMODE_NONE        = -1;

/**
 * The plain color modes are 0 to 3; the anaglyph-specific ones start at 10, and -1 means none.
 */
public static final int COLORMODE_RANDOM       = 0;
public static final int COLORMODE_MMA          = 1;
public static final int COLORMODE_MONO         = 2;
public static final int COLORMODE_WHITE        = 3;
public static final int COLORMODE_ANAMONOCYAN  = 10;
public static final int COLORMODE_ANAMONOBLACK = 11;
public static final int COLORMODE_ANACOLORCYAN = 12;
public static final int COLORMODE_ANACOLORBLACK= 13;
public static final int COLORMODE_NONE         = -1;



/********************************************************************************/
/*										*/
/*   Public Storage								*/
/*										*/
/********************************************************************************/

public int  stereoMode;
public int  colorMode;
/**
 * ColorSource compares this with its saved copy, so changing it makes makeColors pick a new random
 * table.
 */
public long colorSeq;
public double separation;
public double scaleFac;
public boolean bUseViewpoint;
public double viewpoint;
public boolean bUseLighting;
public boolean bLines;
public int     roundness;



/********************************************************************************/
/*										*/
/*   Constructors								*/
/*										*/
/********************************************************************************/


public GraphicsConfig()
{
   // Defaults: no stereo, MMA coloring, unit scale, and viewpoint, lighting and edges all off.
   stereoMode = STEREOMODE_NONE;
   colorMode = COLORMODE_MMA;
   colorSeq = 0;
   separation = 0.0;
   scaleFac = 1.0;
   bUseViewpoint = false;
   viewpoint = 0.0;
   bUseLighting = false;
   bLines = false;
   roundness = 0;
}



/********************************************************************************/
/*										*/
/*   Copy methods								*/
/*										*/
/********************************************************************************/


public void copyFrom(GraphicsConfig other)
{
   // Every field is a primitive, so after this call the two configs share no state.
   stereoMode = other.stereoMode;
   colorMode = other.colorMode;
   colorSeq = other.colorSeq;
   separation = other.separation;
   scaleFac = other.scaleFac;
   bUseViewpoint = other.bUseViewpoint;
   viewpoint = other.viewpoint;
   bUseLighting = other.bUseLighting;
   bLines = other.bLines;
   roundness = other.roundness;
}


/********************************************************************************/
/*										*/
/*   Equality checking methods							*/
/*										*/
/********************************************************************************/


public boolean equals(Object obj)
{
   // A null argument fails the instanceof test and yields false.
   if (!(obj instanceof GraphicsConfig)) return false;
   GraphicsConfig oc = (GraphicsConfig) obj;
   if (stereoMode != oc.stereoMode) return false;
   if (colorMode != oc.colorMode) return false;
   if (colorSeq != oc.colorSeq) return false;
   // Doubles are compared exactly, so a NaN in either config never compares equal.
   if (separation != oc.separation) return false;
   if (scaleFac != oc.scaleFac) return false;
   if (bUseViewpoint != oc.bUseViewpoint) return false;
   // The viewpoint only counts while enabled, so two configs with viewpoint off are equal whatever
   // value they store.
   if (bUseViewpoint && viewpoint != oc.viewpoint) return false;
   if (bUseLighting != oc.bUseLighting) return false;
   if (bLines != oc.bLines) return false;
   if (roundness != oc.roundness) return false;
   return true;
}



/**
 * Known modes map to fixed labels, and the COLORCODE label differs from its constant's name.
 * Anything else, including STEREOMODE_NONE, falls through to a form such as "stereoMode=-1".
 */
public static String stereoModeToString(int sm)
{
   switch (sm) {
       case STEREOMODE_ANAGLYPH :
	    return "STEREOMODE_ANAGLYPH";
       case STEREOMODE_COLORCODE :
	    return "STEREOMODE_SPACESPEX";
       case STEREOMODE_SINGLE :
	    return "STEREOMODE_SINGLE";
       case STEREOMODE_CROSSEYE :
	    return "STEREOMODE_CROSSEYE";
       case STEREOMODE_PARALLEL :
	    return "STEREOMODE_PARALLEL";
     }
   return "stereoMode=" + sm;
}


/**
 * The label depends only on cm, and unknown values give "colorMode=" plus the number.
 */
public static String colorModeToString(int sm,int cm)
{
   switch (cm) {
       case COLORMODE_RANDOM :
	    return "COLORMODE_RANDOM";
       case COLORMODE_MMA :
	    return "COLORMODE_MMA";
      case COLORMODE_MONO :
	    return "COLORMODE_MONO";
      case COLORMODE_WHITE :
         return "COLORMODE_WHITE";
      case COLORMODE_ANAMONOCYAN :
         return "COLORMODE_ANAMONOCYAN";
      case COLORMODE_ANAMONOBLACK :
         return "COLORMODE_ANAMONOBLACK";
      case COLORMODE_ANACOLORCYAN :
         return "COLORMODE_ANACOLORCYAN";
      case COLORMODE_ANACOLORBLACK :
         return "COLORMODE_ANACOLORBLACK";
    }
   return "colorMode=" + cm;
}




/**
 * A default config prints "GraphicsConfig [stereoMode=-1, COLORMODE_MMA, colorSeq 0, separation
 * 0.0, scaleFac 1.0, no viewpoint, lighting false, edges false, roundness 0]".
 */
@Override public String toString()
{
   StringBuffer buf = new StringBuffer();

   synchronized(buf) {
      buf.append("GraphicsConfig [");
      buf.append(stereoModeToString(stereoMode));
      buf.append(", ");
      buf.append(colorModeToString(stereoMode,colorMode));
      buf.append(", colorSeq ");
      buf.append(colorSeq);
      buf.append(", separation ");
      // Casting to float prints shorter decimals than the double would.
      buf.append((float)separation);
      buf.append(", scaleFac ");
      buf.append((float)scaleFac);
      // Like equals, this shows the viewpoint value only while it is enabled.
      if (bUseViewpoint) {
	 buf.append(", viewPoint ");
	 buf.append((float)viewpoint);
       }
      else
	 buf.append(", no viewpoint");
      buf.append(", lighting ");
      buf.append(bUseLighting);
      buf.append(", edges ");
      buf.append(bLines);
      buf.append(", roundness ");
      buf.append(roundness);
      buf.append(']');

      return buf.toString();
    }
}




}	// end of class GraphicsConfig




/* end of GraphicsConfig.java */
