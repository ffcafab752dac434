/*
 * Draws a value as a partly filled bar with a thumb and lets the user set that value by pressing
 * or dragging. applyStyle copies flags, thumb thickness, colours and images out of the style and
 * derives a thickness when none is given, so it must run after the style is set and, for that
 * fallback, once the size is known. paint turns value and maxVal into a pixel offset, clips the
 * background to it and draws the thumb there. updateValue maps a pointer position back to a value
 * and repaints.
 */
import javax.microedition.lcdui.Image;

/**
 * A bar that draws the filled part clipped to the value and a thumb at that position. Bit 0 of
 * flags selects vertical layout and bit 4 (16) reverses the direction. A colour whose alpha byte
 * is 255 turns its element off: the thumb colour hides the thumb, the border colour removes the 1
 * px border and the background colour skips the fill.
 */
public final class ProgressBar extends BaseLayer implements Animatable {
	   private GrassConfig style;	   
	   /**
	    * Thumb length along the bar in pixels; paint uses 0 when the thumb colour's alpha byte is
	    * 255.
	    */
	   private int thickness;	   
	   private Image image;	   
	   /**
	    * Part of image drawn as the bar; null draws the whole image.
	    */
	   private ClipRect srcRegion;	   
	   private Image thumbImage;	   
	   private ClipRect thumbRegion;	   
	   private int value;
	   /**
	    * Only the constructors and setMax assign it, so it stays at least 1 and the divisions by
	    * it in paint and updateValue never divide by zero.
	    */
	   private int maxVal;	 
	   /**
	    * Thumb colour, taken from the style's second colour set.
	    */
	   private int color;
	   private int flags;	   
	   public ProgressBar() {
	      this.thickness = 10;
	      this.maxVal = 100;
	      this.color = 0;
	   }	  
	   public ProgressBar(String name) {
	      this.thickness = 10;
	      this.maxVal = 100;
	      this.color = 0;
	      this.setName(name);	      
	         this.value = 0;	         
	            this.maxVal = 100;	         
	   }	   
	   public final GrassConfig getStyle() {
	      return this.style;
	   }	   
	   public final void setStyle(GrassConfig style) {
	      this.style = style;
	   }	   
	   public final int getValue() {
	      return this.value;
	   }
	   /**
	    * Stored as given; only pointer input clamps the value to 0..maxVal.
	    */
	   public final void setValue(int value) {
	      this.value = value;	      
	   }
	   public final int getMax() {
	      return this.maxVal;
	   }
	   /**
	    * A max below 1 becomes 1.
	    */
	   public final void setMax(int max) {
	      this.maxVal = Math.max(max, 1);
	   }
	   
	   protected final void paint(GraphicsContext g){
	     super.paint(g);
	     int xC=g.getClipX();
	     int yC=g.getClipY();
	     int wC=g.getClipWidth();
	     int hC=g.getClipHeight();
	     int thumb = this.thickness;
	     if(this.color>>>24==255)
	    	 thumb=0;
	     // A 1 px inset on each side, or 0 when the border colour's alpha byte is 255.
	     int border=(this.getBorderColor()>>>24==255)?0:1;
	  
	     int offset;
	     if((this.flags & 1) == 0){
	    	   // The thumb's travel excludes its own length and both borders: width 110, thumb 10,
	    	   // border 1 and value 25 of 100 give (110-10-2)*25/100 = 24.
	    	   offset=(this.getWidth()-thumb-(border<<1))*this.value/this.maxVal;
	           if(this.getBackgroundColor()>>>24!=255){
	        	   if((this.flags & 16)==0){
	        		   // The fill reaches the thumb's centre: with offset 24 and thumb 10 it
	        		   // covers 29 pixels from the border.
	        		   g.clipRect(border,border,offset+(thumb>>1),this.getHeight()-(border<<1));
	        	   }else{
	        		   // Reversed, the offset is mirrored, 110-2-24-10 = 74, and the fill runs
	        		   // from there toward the far end.
	        		   offset=this.getWidth()-(border<<1)-offset-thumb;
	        		   g.clipRect(offset,border,this.getWidth()-(border<<1)-offset+(thumb>>1),this.getHeight()-(border<<1));	        		   
	        	   }
	        	   this.paintImage(g);
	               // The saved clip is restored so the thumb is drawn outside the fill's clip.
	               g.setClip(xC, yC, wC, hC);
	           
	           }else{
	               // With no fill the offset is still mirrored so the thumb lands in the same
	               // place.
	               if((this.flags&16 )!=0){
	            	   offset=this.getWidth()-(border<<1)-offset-thumb;
	               }	        
	           }
	           // The thumb is skipped when its thickness is zero; a colour whose alpha byte is 255
	           // set it to zero above.
	           if(thumb>0){
		           if(this.thumbImage!=null){
		        	   int srcX,srcY,srcH;		        	   
		        	   if(this.thumbRegion!=null){	        		  
		        		   srcX=this.thumbRegion.getX();
		        		   srcY=this.thumbRegion.getY();
		        		   srcH=this.thumbRegion.getHeight();
		        	   }else{
		        		   srcX=srcY=0;
		        		   srcH=this.thumbImage.getHeight();		        		   
		        	   }
		        	   // The thumb image is cut to the thumb thickness across and drawn with its
		        	   // left edge at the offset, while the colour thumb below is shifted by the
		        	   // border.
		        	   g.drawRegion(this.thumbImage, srcX, srcY, thumb, srcH, 0, offset, 0, 0);
		        	   
		           }else{
		        	   g.setColor(this.color);
		        	   // The colour thumb spans the bar's height inside the borders, with the
		        	   // bar's arc sizes.
		        	   g.fillRoundRect(offset+border,border,thumb,this.getHeight()-(border<<1),this.getArcWidth(),this.getArcHeight());		        	   
		           }
		       }
	     }else{
	    	 // The same travel as the horizontal case, measured along the height.
	    	 offset=(this.getHeight()-thumb-(border<<1))*this.value/this.maxVal;
	         if(this.getBackgroundColor()>>>24!=255){
	        	 if((this.flags & 16)==0){
	        		 g.clipRect(border,border,this.getWidth()-(border<<1),offset+(thumb>>1));
	        	 }else{
	        		 offset=this.getHeight()-(border<<1)-offset-thumb;
	        		 g.clipRect(border,offset,this.getWidth()-(border<<1),this.getHeight()-(border<<1)-offset+(thumb>>1));
	        	 }
	        	 this.paintImage(g);	        	
	             g.setClip(xC, yC, wC, hC);
	         }else{
	                if ((this.flags & 16) != 0) {
	                    offset=this.getHeight()-(border<<1)-offset-thumb;
	                }	         
	           }
	           if(thumb>0){
	                if (this.thumbImage != null) {
	                	int srcX,srcY,srcW;
	                	 if(this.thumbRegion!=null){	        		  
			        		   srcX=this.thumbRegion.getX();
			        		   srcY=this.thumbRegion.getY();
			        		   srcW=this.thumbRegion.getWidth();
	                	 }else{
		        		   	srcX=srcY=0;
		        		   srcW=this.thumbImage.getWidth();     			        		   
	                	 }
	                	 // The thumb image is cut to the thumb thickness down and drawn with its
	                	 // top edge at the offset.
	                	 g.drawRegion(this.thumbImage, srcX,srcY, srcW, thumb, 0, 0, offset, 0);	  
	                	 
	                }else {
	                    g.setColor(this.color);
	                    g.fillRoundRect(border, offset + border, this.getWidth() - (border << 1), thumb, this.getArcWidth(), this.getArcHeight());
	                }
	            }
	        }
	                    
	   }
	   
	   /**
	    * Draws the bar's full background under whatever clip paint has set: the style image or its
	    * region at the top-left, or a rounded rectangle in the background colour when there is no
	    * image.
	    */
	   private void paintImage(GraphicsContext g){
		   if(this.image!=null){
			   if(this.srcRegion==null){
				   g.drawImage(this.image, 0, 0, 0);
			   }else{
				   g.drawRegion(this.image, this.srcRegion.getX(), this.srcRegion.getY(), this.srcRegion.getWidth(), this.srcRegion.getHeight(), 0, 0, 0, 0);
			   }			   
		   }else{
			   g.setColor(this.getBackgroundColor());
			   g.fillRoundRect(0,0,this.getWidth(),this.getHeight(),this.getArcWidth(),this.getArcHeight());
		   }		   
	   }

	   /**
	    * params[0] holds flags and params[1] the thickness; colors[0][0] is the background and
	    * colors[1][0] the thumb colour; images[0] is the bar and images[1] the thumb. Parts
	    * missing from the style keep their previous values, except thickness, which restarts at 0.
	    */
	   public final void applyStyle() {
	      this.thickness = 0;
	      if(this.style!=null){
	    	  if(this.style.params!=null){
	    		  this.flags = this.style.params[0];
                  this.thickness = this.style.params[1];
	    	  }
	    	  if(this.style.colors!=null){
	    		  if(this.style.colors[0]!=null){
	    			  this.setBackgroundColor(this.style.colors[0][0]);  
	    		  }
	    		  if(this.style.colors.length>1&&this.style.colors[1]!=null){
	    			  this.color=this.style.colors[1][0];
	    		  }
	    	  }
	    	  if(this.style.images!=null){
	    		  if(this.style.images[0]!=null){
	    			  this.image=this.style.images[0].getImage();
	                  this.srcRegion=this.style.images[0].getRegion();
	    		  }
	    		  if(this.style.images.length>1&&this.style.images[1]!=null){
	    			  this.thumbImage=this.style.images[1].getImage();
	    			  this.thumbRegion=this.style.images[1].getRegion();
	    		  }
	    	  }	    	  
	      }
	      // Without a thickness, the thumb image's size along the bar is used, or for a colour
	      // thumb the bar's cross size, making the thumb as long as the bar is thick.
	      if(this.thickness <= 0){
	            if (this.thumbImage != null) {
	                if ((this.flags & 0x1) == 0x0) {
	                    if (this.thumbRegion != null) {
	                        this.thickness = this.thumbRegion.getWidth();
	                    }
	                    else {
	                        this.thickness = this.thumbImage.getWidth();
	                    }
	                }
	                else if (this.thumbRegion != null) {
	                    this.thickness = this.thumbRegion.getHeight();
	                }
	                else {
	                    this.thickness = this.thumbImage.getHeight();
	                }
	            }
	            else if ((this.flags & 0x1) == 0x0) {
	                this.thickness = this.getHeight();
	            }
	            else {
	                this.thickness = this.getWidth();
	            }
	        }
	   }
	   
	   /**
	    * Drops the images but keeps the colours, so later paints use the colour fill and colour
	    * thumb.
	    */
	   public final void clear() {
	      this.setBackgroundImage(null);
	      this.thumbImage = null;
	      this.image = null;	   
	   }
	   public final void attach(Container container) {
		   super.attach(container);
	   }	   
	   public final Container getContainer() {
		   return super.getContainer();
	   }
	   
	   /**
	    * Pressing or dragging sets the value before the base class handles the event.
	    */
	   public final void pointerPressed(int x,int y){
		   this.updateValue(x, y);
		   super.pointerPressed(x, y);
	   }
	   public final void pointerDragged(int x,int y){
		   this.updateValue(x, y);
		   super.pointerDragged(x, y);
	   }
	   /**
	    * Clamps the coordinate to the bar, mirrors it when bit 4 is set, and scales it over the
	    * full size, not the thumb travel: width 200, max 100 and x 150 give 75, or 25 when
	    * reversed.
	    */
	   private void updateValue(int x, int y) {
	        if ((this.flags & 0x1) == 0x0) {
	            int size = this.getWidth();
	            if ((this.flags & 0x10) == 0x0) {
	                if (x > size) {
	                    x = size;
	                }
	                if (x < 0) {
	                    x = 0;
	                }
	            }
	            else {
	                if (x < 0) {
	                    x = 0;
	                }
	                if (x > size) {
	                    x = size;
	                }
	                x = size - x;
	            }
	            this.value = x * this.maxVal / size;
	        }
	        else {
	            int size = this.getHeight();
	            if ((this.flags & 0x10) == 0x0) {
	                if (y > size) {
	                    y = size;
	                }
	                if (y < 0) {
	                    y = 0;
	                }
	            }
	            else {
	                if (y < 0) {
	                    y = 0;
	                }
	                if (y > size) {
	                    y = size;
	                }
	                y = size - y;
	            }
	            this.value = y * this.maxVal / size;
	        }
	        // The value is held to 0..maxVal before repainting.
	        if (this.value < 0) {
	            this.value = 0;
	        }
	        if (this.value > this.maxVal) {
	            this.value = this.maxVal;
	        }
	        this.repaint();
	    }

	}
