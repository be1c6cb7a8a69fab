package unnamed;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Emulator implements Runnable {
	
	private Image backImg;
	private Image bannerImg;
	private Image imgBuffer;
	private int state;
	private static String title;
	private static byte[] memory;
	private static int dataSize;
	// Current background palette: 4 colours
	private static int[] palette;
	// Two sprite palettes of 4 colours each
	private static int[][] spritePalettes;
	// The four grey shades, lightest first
	private static int[] shades;
	// Decoded tiles, 96 pixels each (8 rows of 12 scaled pixels)
	private static int[] tileCache;
	// Scaled screen, 216 rows of 240 pixels
	private static int[] frameBuffer;
	// One row of 21 decoded tiles for the background and for the window
	private static int[] backgroundTiles;
	private static int[] windowTiles;
	private static int lastBackgroundRow;
	private static int lastWindowRow;
	private static int lastPaletteValue;
	private static boolean[] tileDirty;
	// Palette value each cached tile was decoded with
	private static byte[] tilePaletteTag;
	private static SplashCanvas gbCanvas;
	
	// Renders one emulated scan line (background, window, sprites) into the scaled frame buffer
	private static void renderLine(int line) {
		int lcdControl=memory[65344]&0xff;
		if(lcdControl>=128){
			if((lcdControl&1)>0){
				int scrollX=memory[65347]&0xff;
				int y=(memory[65346]&0xff)+line;
				// Vertical scroll wraps within the 256-line map.
				if(y>=256){
					y-=256;
				}
				int tileRow=y>>>3;
				// The decoded strip is rebuilt only when the tile row changes; other lines of the
				// same row reuse it.
				if(tileRow!=lastBackgroundRow){
					int mapBase=(lcdControl&8)==0 ? 38912 : 39936;
					lastBackgroundRow=tileRow;
					boolean signedTiles=(lcdControl&0x10)==0;
					int rowStart=tileRow*32;
					int mapIndex=rowStart+(scrollX>>>3);
					int rowEnd=rowStart+32;
					for(int col=0;col<21;col++){
						int tile=memory[mapBase+mapIndex++]&0xff;
						// In this mode indices below 128 select cache slots 256 to 383, so every
						// tile number has its own slot.
						if(signedTiles && tile<128){
							tile+=256;
						}
						updateTile(tile);
						int src=tile*96;
						int dst=col*12;
						for(int row=0;row<8;row++){
							System.arraycopy(tileCache, src+row*12, backgroundTiles, dst, 12);
							// 252 is one strip row: 21 tiles of 12 scaled pixels, one more tile
							// than 240 needs so a fine scroll still fills the row.
							dst+=252;
						}
						// wrap around the 32-tile map row
						if(mapIndex==rowEnd){
							mapIndex-=32;
						}
					}
				}
				// Lines are scaled by 3/2 to fill 216 rows: even lines take two rows, odd lines
				// one, so line 1 maps to row 2 and line 2 to row 3.
				int screenRow=line+((line+1)>>>1);
				int fineX=scrollX&7;
				// Fine scroll is scaled like a column, so 7 pixels become an offset of 11.
				int offsetX=fineX+((fineX+1)>>>1);
				System.arraycopy(backgroundTiles, offsetX+(y&7)*252, frameBuffer, screenRow*240, 240);
				if((line&1)==0){
					System.arraycopy(backgroundTiles, offsetX+(y&7)*252, frameBuffer, (screenRow+1)*240, 240);
				}
			}
			if((lcdControl&0x20)>0){
				int windowX=(memory[65355]&0xff)-7;
				int windowLine=line-(memory[65354]&0xff);
				if(windowLine>=0 && windowX<160){
					int tileRow=windowLine>>>3;
					if(tileRow!=lastWindowRow){
						int mapBase=(lcdControl&0x40)==0 ? 38912 : 39936;
						lastWindowRow=tileRow;
						boolean signedTiles=(lcdControl&0x10)==0;
						int rowStart=tileRow*32;
						int mapIndex=rowStart;
						int rowEnd=rowStart+32;
						for(int col=0;col<21;col++){
							int tile=memory[mapBase+mapIndex++]&0xff;
							if(signedTiles && tile<128){
								tile+=256;
							}
							updateTile(tile);
							int src=tile*96;
							int dst=col*12;
							for(int row=0;row<8;row++){
								System.arraycopy(tileCache, src+row*12, windowTiles, dst, 12);
								dst+=252;
							}
							if(mapIndex==rowEnd){
								mapIndex-=32;
							}
						}
					}
					int screenRow=line+((line+1)>>>1);
					// A negative window position skips that many scaled columns of the strip
					// instead of shifting the destination.
					if(windowX<0){
						int shift=-windowX;
						int offsetX=shift+((shift+1)>>>1);
						System.arraycopy(windowTiles, (windowLine&7)*252+offsetX, frameBuffer, screenRow*240, 240);
						if((line&1)==0){
							System.arraycopy(windowTiles, (windowLine&7)*252+offsetX, frameBuffer, (screenRow+1)*240, 240);
						}
					}else{
						int offsetX=windowX+((windowX+1)>>>1);
						System.arraycopy(windowTiles, (windowLine&7)*252, frameBuffer, screenRow*240+offsetX, 240-offsetX);
						if((line&1)==0){
							System.arraycopy(windowTiles, (windowLine&7)*252, frameBuffer, (screenRow+1)*240+offsetX, 240-offsetX);
						}
					}
				}
			}
			if((lcdControl&2)>0){
				for(int sprite=0;sprite<40;sprite++){
					int address=65024+sprite*4;
					int spriteY=memory[address]&0xff;
					// Sprite Y carries a 16-line offset, which drawSprite removes before matching
					// the current line.
					if(spriteY>=line && spriteY<line+16){
						int spriteX=memory[address+1]&0xff;
						if(spriteX>0 && spriteX<168){
							byte attributes=memory[address+3];
							boolean flipY=(attributes&0x40)>0;
							int tile=memory[address+2]&0xff;
							// 8x16 sprites use two consecutive tiles
							if((lcdControl&4)>0){
								// Vertical flip swaps which half of the tile pair is drawn on top.
								if(flipY){
									drawSprite(tile|1, spriteX, spriteY, attributes);
									drawSprite(tile&0xfe, spriteX, spriteY+8, attributes);
								}else{
									drawSprite(tile|1, spriteX, spriteY+8, attributes);
									drawSprite(tile&0xfe, spriteX, spriteY, attributes);
								}
							}else{
								drawSprite(tile, spriteX, spriteY, attributes);
							}
						}
					}
				}
			}
		}
	}
	
	// Draws the row of an 8x8 sprite tile that falls on the current scan line
	private static void drawSprite(int tile, int x, int y, int attributes) {
		int paletteIndex=attributes>>>4&1;
		boolean flipX=(attributes&0x20)>0;
		boolean flipY=(attributes&0x40)>0;
		// The attribute byte is sign-extended, so a set top bit reads as negative.
		boolean behindBackground=attributes<0;
		int address=32768+tile*16;
		y-=16;
		x-=8;
		int row=0;
		while(row<8){
			int lineY=y+(flipY ? 7-row : row);
			if(lineY!=(memory[65348]&0xff)){
				address+=2;
				row++;
				continue;
			}
			int low=memory[address];
			int high=memory[address+1];
			int rowOffset=(lineY+((lineY+1)>>>1))*240;
			// The lowest bit is the rightmost pixel, so bits are consumed from pixel 7 down to
			// pixel 0.
			for(int bit=7;bit>=0;bit--){
				int pixelX=x+(flipX ? 7-bit : bit);
				if(pixelX>=0 && pixelX<160){
					int column=pixelX+((pixelX+1)>>>1);
					// Colour index 0 is never drawn, and background-priority sprites only cover
					// pixels showing background colour 0.
					if((!behindBackground || frameBuffer[rowOffset+column]==palette[0]) && ((low&1)==1 || (high&1)==1)){
						int color=spritePalettes[paletteIndex][(low&1)+((high&1)<<1)];
						frameBuffer[rowOffset+column]=color;
						if((pixelX&1)==0){
							frameBuffer[rowOffset+column+1]=color;
						}
						if((lineY&1)==0){
							frameBuffer[rowOffset+240+column]=color;
							if((pixelX&1)==0){
								frameBuffer[rowOffset+240+column+1]=color;
							}
						}
					}
				}
				low>>>=1;
				high>>>=1;
			}
			// Only the one row on the current line is drawn.
			break;
		}
	}
	
	// Decodes a tile into the tile cache when it or the palette has changed
	private static void updateTile(int tile) {
		int low=0;
		int high=0;
		if(lastPaletteValue!=memory[65351]){
			lastPaletteValue=low=memory[65351];
			for(int k=0;k<4;k++){
				palette[k]=shades[low&3];
				low>>>=2;
			}
		}
		// Tags and the palette value are both sign-extended bytes, so the comparison stays
		// consistent.
		if(tilePaletteTag[tile]!=lastPaletteValue){
			tilePaletteTag[tile]=memory[65351];
			tileDirty[tile]=true;
		}
		if(tileDirty[tile]){
			int address=32768+(tile<<4);
			int base=tile*96;
			int pos=0;
			for(int pixel=0;pixel<64;pixel++){
				if((pixel&7)==0){
					low=memory[address];
					high=memory[address+1];
					address+=2;
				}
				// The top bit is the leftmost pixel; the low byte gives bit 0 of the colour index
				// and the high byte bit 1.
				int color=palette[((low&0x80)>>>7)+((high&0x80)>>>6)];
				tileCache[base+pos++]=color;
				// Even pixels are doubled, so 8 pixels become 12 and each tile fills 96 entries.
				if((pixel&1)==0){
					tileCache[base+pos++]=color;
				}
				low<<=1;
				high<<=1;
			}
			tileDirty[tile]=false;
		}
	}
	
	/**
	 * Rendering must not run after this until initBuffers is called again.
	 */
	private void freeBuffers() {
		palette=null;
		spritePalettes=null;
		shades=null;
		tileCache=null;
		frameBuffer=null;
		backgroundTiles=null;
		windowTiles=null;
		tileDirty=null;
		tilePaletteTag=null;
	}
	
	private void initBuffers() {
		palette=new int[4];
		spritePalettes=new int[2][4];
		shades=new int[4];
		for(int i=0;i<4;i++){
			// 65793 repeats one byte in all three channels: shade 0 is 255 per channel, shade 3 is
			// 0.
			shades[i]=(3-i)*85*65793;
		}
		// 384 tiles of 96 entries; the frame buffer is 240 by 216.
		tileCache=new int[36864];
		frameBuffer=new int[51840];
		backgroundTiles=new int[2016];
		windowTiles=new int[2016];
		tileDirty=new boolean[384];
		tilePaletteTag=new byte[384];
		for(int i=0;i<384;i++){
			tileDirty[i]=false;
			tilePaletteTag[i]=0;
		}
	}
	
	private void drawTitle(){
		title="";
		// The title is at most 16 bytes and ends at the first zero byte.
		for(int i=308;i<=323;i++){
			if(memory[i]==0) break;
			title+=(char)memory[i];
		}
		
		Graphics g=gbCanvas.getOffscreenGraphics();
		
		g.setColor(0x323232);
		g.fillRect(0, 0, 240, 320);
		
		g.setColor(0xffffff);
		g.drawString(title, 10, 2, Graphics.TOP|Graphics.LEFT);
		
		g.setColor(0x666666);
		for(int j=0; j<70;j++){
			g.drawLine(0, 250+j, 240, 250+j);
			g.setColor(0x666666-j*0x010101);
		}
		
		g.drawImage(bannerImg, 10, 260, Graphics.TOP|Graphics.LEFT);
		g.drawImage(imgBuffer, 185, 260, Graphics.TOP|Graphics.LEFT);
		
		g.setColor(0x7f7f7f);
		String copy="www.games.example";
		g.drawString(copy, (240-g.getFont().stringWidth(copy))/2, 280, Graphics.TOP|Graphics.LEFT);
		
		((GameCanvas)gbCanvas).flushGraphics();
		
		// Later drawing is limited to the 216-row game area under the title.
		g.setClip(0, 30, 240, 216);
		((GameCanvas)gbCanvas).flushGraphics();
	}
	
	private void showSplash(){
		Graphics g=gbCanvas.getOffscreenGraphics();
		
		try{
			backImg=Image.createImage("/b");
			bannerImg=Image.createImage("/c");
			imgBuffer=Image.createImage("/d");
		}catch (IOException ioe){}
		
		int logoH=160;
		
		g.setColor(0x323232);
		g.fillRect(0, 0, 240, 320);
		
		g.setColor(0xffffff);
		g.fillRoundRect(10, 5, 220, 310, 20, 20);
		
		g.setColor(0xcccccc);
		g.fillRect(20, 30, 200, logoH+10);
		
		g.drawArc(20, logoH+50, 70, 70, 0, 360);
		g.fillRect(23, logoH+73, 64, 22);
		g.fillRect(44, logoH+54, 22, 64);
		g.fillArc(185, logoH+65, 25, 25, 0, 360);
		g.fillArc(150, logoH+65, 25, 25, 0, 360);
		g.fillArc(95, 290, 15, 15, 0, 360);
		g.fillArc(138, 290, 15, 15, 0, 360);
		
		g.drawImage(backImg, (240-backImg.getWidth())/2, 50, Graphics.TOP|Graphics.LEFT);
		
		((GameCanvas)gbCanvas).flushGraphics();
	}
	
	private void drawLoading(int pos) {
		Graphics g=gbCanvas.getOffscreenGraphics();
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		int logoH=160;
		
		g.drawString("正在加载游戏...", 22, logoH-18, Graphics.TOP|Graphics.LEFT);
		g.drawRect(25, logoH, 190, 15);
		
		if(pos>0){
			for(int i=0;i<5;i++){
				// The middle strip is black and the outer strips lightest, which shades the bar.
				g.setColor(Math.abs(i-2)*0x666666);
				// The width grows to 185 when pos reaches dataSize.
				g.fillRect(27, logoH+3+i*2, pos*185/dataSize, 2);
			}
		}
		((GameCanvas)gbCanvas).flushGraphics();
	}
 
}
