package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Maps phone key codes onto Game Boy pad bits and draws the pause menu. Every menu key reads and
 * updates the packed menuState.
 */
public class EmulatorThread implements Runnable {

	private static byte[] memory;

	/**
	 * 图形
	 */
	private Image background, backBuffer, bannerImage;

	/**
	 * 菜单状态
	 * 值为 0 / 1 时为退出对话框（0 选中“是”，1 选中“否”）
	 * 0xf0 位：底部菜单项，1 ： 存档，2 ： 读档，3 ： 键盘，4 ： 关于
	 * 0xf00 位：存档时选中的记录，0xf000 位：读档时选中的记录
	 */
	private int menuState;

	/**
	 * Captions of the three save slots; "" means the slot has not been read yet.
	 */
	private String[] recordTexts;

	/**
	 * 为 true 时按键交给游戏，否则用于菜单
	 */
	private static boolean keyPressMode;

	private long lastTickTime, elapsedMillis;

	private static int[] colorTable, alphaTable;

	/**
	 * 为 false 时忽略按键释放
	 */
	private static boolean executing;

	/**
	 * GameBoy方向键
	 */
	private static int directionKeys;

	/**
	 * GameBoy功能键
	 */
	private static int buttonKeys;

	/**
	 * 为 false 时忽略按键
	 */
	private static boolean initialized;

	/**
	 * 关联画布对象
	 */
	private static SplashCanvas canvas;

	public void handleKey(int keyCode) {

		// Keys are ignored until initialized is set; after that, keyPressMode chooses between the
		// game pad and the pause menu.
		if(!initialized) { return; }

		if(keyPressMode) {

			switch(keyCode) {

			case Canvas.KEY_STAR:
			case -5:
				// Button bits are 8 = star/-5, 4 = key 7, 2 = key 9 and 1 = pound. Direction bits
				// are 8 = key 8/-2, 4 = keys 1, 2/-1, 2 = key 4/-3 and 1 = keys 5, 6/-4.
				// releaseKey clears the same bits and drawKeypadHelp labels the same keys, so all
				// three must change together.
				buttonKeys |= 8;
				// Each press also sets bit 4 of 0xFF0F, the Game Boy interrupt-flag register,
				// which requests the joypad interrupt. releaseKey does the same on release.
				memory[0xFF0F] |= 0x10;
				break;

			case Canvas.KEY_POUND:
				buttonKeys |= 1;
				memory[0xFF0F] |= 0x10;
				break;

			case Canvas.KEY_NUM5:
			case -4:
			case Canvas.KEY_NUM6:
				directionKeys |= 1;
				memory[0xFF0F] |= 0x10;
				break;

			case Canvas.KEY_NUM1:
			case -1:
			case Canvas.KEY_NUM2:
				directionKeys |= 4;
				memory[0xFF0F] |= 0x10;
				break;

			case -3:
			case Canvas.KEY_NUM4:
				directionKeys |= 2;
				memory[0xFF0F] |= 0x10;
				break;

			case Canvas.KEY_NUM9:
				buttonKeys |= 2;
				memory[0xFF0F] |= 0x10;
				break;

			case Canvas.KEY_NUM7:
				buttonKeys |= 4;
				memory[0xFF0F] |= 0x10;
				break;

			case Canvas.KEY_NUM8:
			case -2:
				directionKeys |= 8;
				memory[0xFF0F] |= 0x10;
				break;

			case -7:

				pause();
				// Value 1 highlights "否", so the dialog opens with No selected.
				this.menuState = 0x01;

				final Graphics g1 = canvas.currentGraphics();
				drawHelpPrompt(g1);
				drawQuitDialog(g1);

				((GameCanvas)canvas).flushGraphics();

				break;

			case -6:
				pause();
				this.menuState = 0x10;

				// Clearing the captions makes drawArchiveList read every slot again the next time
				// the list is shown.
				this.recordTexts[0] = "";
				this.recordTexts[1] = "";
				this.recordTexts[2] = "";

				final Graphics g = canvas.currentGraphics();
				drawHelpPrompt(g);
				drawBottomMenu(g);

				((GameCanvas)canvas).flushGraphics();

				// Only this menu entry records the time since the last tick.
				this.elapsedMillis = System.currentTimeMillis() - this.lastTickTime;

				break;

			default:
				// Nothing.
			}
		}
		else {

			switch(keyCode) {
			case -5:

				// 0 means Yes is highlighted in the quit dialog; 1 means No.
				if(this.menuState == 0) {

					canvas.restart();

				}
				else if(this.menuState == 1) {

					resume();

				}
				else {

					final Graphics g = canvas.currentGraphics();

					// Bits 4-7 hold the bottom menu item, 1..4. Bits 8-11 and 12-15 hold the
					// 1-based highlighted save or load record, and are 0 while that list is
					// closed.
					final int menuButton = (this.menuState & 0x000000f0) >>> 4;

					if(menuButton == 1) {

						final int selected = (this.menuState & 0x00000f00) >>> 8;

						// The first confirm only opens the list with record 1 highlighted; the
						// next confirm writes the highlighted slot.
						if(selected == 0) {
							this.menuState |= 1 << 8;

							drawArchiveList(g, 0);

						}
						else {

							this.recordTexts[selected - 1] = saveSlot(selected - 1);

							drawArchiveList(g, selected - 1);
						}

					}
					else if(menuButton == 2) {

						final int selected = (this.menuState & 0x0000f000) >>> 12;

						if(selected != 0) {

							loadSlot(selected-1, false);

							resume();

							// Returning here skips the flushGraphics below.
							break;
						}
						else {
							this.menuState |= 1 << 12;

							drawArchiveList(g, 0);
						}

					}
					else if(menuButton == 3) {

						drawKeypadHelp(g);

					}
					else if(menuButton == 4) {

						drawAboutScreen(g);

					}

					((GameCanvas)canvas).flushGraphics();

				}

				break;

			case -3:

				if(this.menuState == 1) {

					final Graphics g = canvas.currentGraphics();
					this.menuState = 0;
					drawQuitDialog(g);
					((GameCanvas)canvas).flushGraphics();

				}
				else if((this.menuState & 0x000000f0) > (1 << 4)) {

					final Graphics g = canvas.currentGraphics();
					// Keeping only the low byte closes any open record list before moving to
					// another item.
					this.menuState &= 0xff;
					this.menuState -= (1 << 4);
					drawHelpPrompt(g);
					drawBottomMenu(g);
					((GameCanvas)canvas).flushGraphics();
				}

				break;

			case -1:

				// Record values are 1-based, but drawArchiveList takes a 0-based index. Moving up
				// from record 3 therefore draws index 1 and stores 2.
				final int archiveRecord = (this.menuState & 0x00000f00) >>> (4 * 2);

				if(archiveRecord > 1) {

					final Graphics g = canvas.currentGraphics();
					drawArchiveList(g, archiveRecord - 2);
					this.menuState -= (1 << (4 * 2));
					((GameCanvas)canvas).flushGraphics();

				}
				else {

					final int loadArchiveRecord = (this.menuState & 0x0000f000) >>> (4 * 3);

					if(loadArchiveRecord > 1) {

						final Graphics g = canvas.currentGraphics();
						drawArchiveList(g, loadArchiveRecord - 2);
						this.menuState -= (1 << (4 * 3));
						((GameCanvas)canvas).flushGraphics();

					}
				}

				break;

			case -4:

				if(this.menuState == 0) {

					final Graphics g = canvas.currentGraphics();
					this.menuState = 1;
					drawQuitDialog(g);
					((GameCanvas)canvas).flushGraphics();

				}
				else if((this.menuState & 0x000000f0) < (4 << 4)) {

					final Graphics g = canvas.currentGraphics();
					this.menuState &= 0xff;
					this.menuState += (1 << 4);
					drawHelpPrompt(g);
					drawBottomMenu(g);
					((GameCanvas)canvas).flushGraphics();
				}

				break;

			case -2:

				final int theArchiveRecord = (this.menuState & 0x00000f00) >>> (4 * 2);

				// Values stop at 3, one per slot. Moving down from record 1 draws index 1 and
				// stores 2.
				if(theArchiveRecord > 0 && theArchiveRecord < 3) {

					final Graphics g = canvas.currentGraphics();
					drawArchiveList(g, theArchiveRecord);
					this.menuState += (1 << (4 * 2));
					((GameCanvas)canvas).flushGraphics();
				}
				else {

					final int loadArchiveRecord = (this.menuState & 0x0000f000) >>> (4 * 3);

					if(loadArchiveRecord > 0 && loadArchiveRecord < 3) {

						final Graphics g = canvas.currentGraphics();
						drawArchiveList(g, loadArchiveRecord);
						this.menuState += (1 << (4 * 3));
						((GameCanvas)canvas).flushGraphics();
					}
				}

				break;

			case -7:
			case -6:
				resume();
				break;

			default:
				// Do nothing.
			}
		}
	}

	public void releaseKey(final int keyCode) {

		// Releases are dropped while executing is false.
		if(!executing) { return; }

		switch(keyCode) {

		case Canvas.KEY_STAR:
		case -5:
			// Each mask is the 4-bit complement of the bit set on press; for example, 0x07 clears
			// bit 8.
			buttonKeys &= 0x07;
			memory[0xFF0F] |= 0x10;
			break;

		case Canvas.KEY_NUM1:
		case -1:
		case Canvas.KEY_NUM2:
			directionKeys &= 0x0b;
			memory[0xFF0F] |= 0x10;
			break;

		case Canvas.KEY_NUM9:
			buttonKeys &= 0x0d;
			memory[0xFF0F] |= 0x10;
			break;

		case Canvas.KEY_NUM7:
			buttonKeys &= 0x0b;
			memory[0xFF0F] |= 0x10;
			break;

		case Canvas.KEY_POUND:
			buttonKeys &= 0x0e;
			memory[0xFF0F] |= 0x10;
			break;

		case Canvas.KEY_NUM4:
		case -3:
			directionKeys &= 0x0d;
			memory[0xFF0F] |= 0x10;
			break;

		case Canvas.KEY_NUM6:
		case -4:
		case Canvas.KEY_NUM5:
			directionKeys &= 0x0e;
			memory[0xFF0F] |= 0x10;
			break;

		case Canvas.KEY_NUM8:
		case -2:
			directionKeys &= 0x07;
			memory[0xFF0F] |= 0x10;
			break;
		default:
			// Do Nothing.
		}
	}

	/**
	 * 绘画菜单背景与操作提示
	 */
	private void drawHelpPrompt(final Graphics g) {

		final Font font = g.getFont();

		g.setColor(0xffffff);

		// Fill order matters. The white panel covers y 30-245, then the black bar repaints y
		// 216-245, where the menu row or quit dialog text sits at y 218. All positions assume a
		// 240-pixel-wide screen.
		g.fillRect(0, 30, 240, 216);

		g.drawImage(this.background, (240 - this.background.getWidth()) / 2, 50, Graphics.TOP | Graphics.LEFT);

		g.setColor(0x7f7f7f);

		g.setColor(0x999999);

		g.drawString("请用方向和确定键操作", (240 - font.stringWidth("请用方向和确定键操作")) / 2, 140, Graphics.TOP | Graphics.LEFT);

		g.setColor(0);

		g.fillRect(0, 216, 240, 30);

	}

	/**
	 * 绘画菜单选项
	 */
	private void drawBottomMenu(final Graphics g) {

		final int menuButton = (this.menuState & 0x000000f0) >>> 4;

		if(menuButton == 1) {
			g.setColor(0xffffff);
		}
		else {
			g.setColor(0x7f7f7f);
		}

		g.drawString("存档", 5, 218, Graphics.TOP | Graphics.LEFT);

		if(menuButton == 2) {
			g.setColor(0xffffff);
		}
		else {
			g.setColor(0x7f7f7f);
		}

		g.drawString("读档", 50, 218, Graphics.TOP | Graphics.LEFT);

		if(menuButton == 3) {
			g.setColor(0xffffff);
		}
		else {
			g.setColor(0x7f7f7f);
		}

		g.drawString("键盘", 95, 218, Graphics.TOP | Graphics.LEFT);

		if(menuButton == 4) {
			g.setColor(0xffffff);
		}
		else {
			g.setColor(0x7f7f7f);
		}

		g.drawString("关于", 140, 218, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Renders the exit prompt.
	 */
	private void drawQuitDialog(final Graphics g) {

		final Font font = g.getFont();

		if(this.menuState == 0) {
			g.setColor(0xffffff);
		}
		else {
			g.setColor(0x7f7f7f);
		}

		g.drawString("是", 10, 218, Graphics.TOP | Graphics.LEFT);

		g.setColor(0x7f7f7f);

		g.drawString("退出游戏？", (240 - font.stringWidth("退出游戏?")) / 2, 218, Graphics.TOP | Graphics.LEFT);

		if(this.menuState == 1) {
			g.setColor(0xffffff);
		}
		else {
			g.setColor(0x7f7f7f);
		}

		g.drawString("否", 240 - font.stringWidth("否") - 10, 218, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Renders the About screen.
	 */
	private void drawAboutScreen(final Graphics g) {

		g.setColor(0xffffff);

		g.fillRect(0, 30, 240, 186);

		g.setColor(0x000000);

		g.drawString("MGB", 5, 30 + 5, Graphics.TOP | Graphics.LEFT);

		g.drawString("版本：1.0.0.1", 5, 30 + 30, Graphics.TOP | Graphics.LEFT);

		g.drawString("更多游戏下载请到", 5, 30 + 55, Graphics.TOP | Graphics.LEFT);

		g.drawString("www.games.example", 5, 30 + 85, Graphics.TOP | Graphics.LEFT);

		g.drawString("MGB 让你在JAVA手机上", 5, 30 + 115, Graphics.TOP | Graphics.LEFT);

		g.drawString("享受专业级的GB游戏！", 5, 30 + 140, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * 绘画键盘提示
	 */
	private void drawKeypadHelp(final Graphics g) {

		final int xOffset = 75;
		final int yOffset = 58;

		g.setColor(0xffffff);

		g.fillRect(0, 30, 240, 186);

		g.setColor(0x7f7f7f);

		for(int i = 0; i < 12; i++) {
			g.drawRect(xOffset + (i % 3) * 30, 20 + yOffset + (i / 3) * 20, 30, 20);
		}

		g.setColor(0x000000);

		// Digits fill the first three rows left to right. Key 5 (i = 5) lands at x 75+10+30 = 115,
		// y 20+58+20 = 98.
		for(int i = 1; i < 10; i++) {
			g.drawString(i + "", xOffset + 10 + ((i-1) % 3) * 30, 20 + yOffset + ((i-1)/3) * 20, Graphics.TOP | Graphics.LEFT);
		}

		// Star and pound sit in the fourth row, y 58+80 = 138, beside the empty middle cell.
		g.drawString("*", xOffset + 10, yOffset + 80, Graphics.TOP | Graphics.LEFT);
		g.drawString("#", xOffset + 70, yOffset + 80, Graphics.TOP | Graphics.LEFT);

		// 各按键对应的游戏操作标注
		g.drawLine(xOffset + 45, yOffset + 23, xOffset + 45, yOffset + 14);
		g.drawString("上", xOffset + 35, yOffset - 5, Graphics.TOP | Graphics.LEFT);

		g.drawLine(xOffset + 45, yOffset + 80 - 3, xOffset + 45, yOffset + 106);
		g.drawString("下", xOffset + 35, yOffset + 80 + 24, Graphics.TOP | Graphics.LEFT);

		g.drawLine(xOffset + 3, yOffset + 50 , xOffset - 6, yOffset + 50);
		g.drawString("左", xOffset - 35, yOffset + 50 - 15, Graphics.TOP | Graphics.LEFT);

		g.drawLine(xOffset + 45, yOffset + 40, xOffset + 45, yOffset + 43);
		g.drawLine(xOffset + 75, yOffset + 40, xOffset + 75, yOffset + 43);
		g.drawLine(xOffset + 45, yOffset + 40, xOffset + 96, yOffset + 40);
		g.drawString("右", xOffset + 98, yOffset + 40 - 7, Graphics.TOP | Graphics.LEFT);

		g.drawLine(xOffset + 3, yOffset + 70 , xOffset - 6, yOffset + 70);
		g.drawString("选择", xOffset - 55, yOffset + 70 - 15, Graphics.TOP | Graphics.LEFT);

		g.drawLine(xOffset + 3, yOffset + 90 , xOffset - 6, yOffset + 90);
		g.drawString("开始", xOffset - 55, yOffset + 90 - 10, Graphics.TOP | Graphics.LEFT);

		g.drawLine(xOffset + 87, yOffset + 70 , xOffset + 96, yOffset + 70);
		g.drawString("A", xOffset + 98, yOffset + 70 - 10, Graphics.TOP | Graphics.LEFT);

		g.drawLine(xOffset + 87, yOffset + 90 , xOffset + 96, yOffset + 90);
		g.drawString("B", xOffset + 98, yOffset + 90 - 10, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * 绘画存档记录列表，并高亮选中的记录
	 */
	private void drawArchiveList(final Graphics g, final int selectedRecord) {

		g.setColor(0xffffff);

		g.fillRect(0, 25, 240, 186);

		g.setColor(0x0000);

		// selectedRecord must be 0..2. The bar starts at y 35 + 30 per record, one pixel below
		// that record's text.
		g.fillRect(5, 35 + selectedRecord * 30, 230, 20);

		for(int i = 0; i < 3; i++) {

			if(i == selectedRecord) {
				g.setColor(0xffffff);
			}
			else {
				g.setColor(0x999999);
			}

			// This is a reference comparison, so only the literal "" counts as unread. A slot
			// still holding that reference after loadSlot is drawn as empty and read again on
			// every redraw.
			if(this.recordTexts[i] == "") {
				this.recordTexts[i] = loadSlot(i, true);
			}

			if(this.recordTexts[i] == "") {
				g.drawString("纪 录 " + (i+1) + " (无)", 10, 34 + i * 30, Graphics.TOP | Graphics.LEFT);
			}
			else {
				g.drawString(this.recordTexts[i], 10, 34 + i * 30, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
