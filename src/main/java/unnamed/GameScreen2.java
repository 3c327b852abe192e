/*
 * Runs a 128x128 game screen as an integer state machine: setState enters a mode and clears its
 * counters, paint draws it, handleKeyPress routes keys to it and advanceFrame drives its timed
 * steps. The modes cover walking on the map, paged story text, turn-based fights with attacks and
 * skills, reward and level-up screens, weapon and item shops, dialogs, map loading and pop-up
 * messages. A script interpreter walks 6-byte records from Player's tables. Many opcodes act and
 * call advanceScript at once, while others enter scripted walking (21), map loading (22), a wait
 * (23) or a message (24), and those states call advanceScript when they finish. Fight stats live
 * in this class and the hero's stats in Player, and both the damage rules and the drawing code
 * read them.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 {
	/**
	 * Current mode, which paint, handleKeyPress and advanceFrame all switch on. Changing it
	 * through setState also zeroes frameCount and menuCursor and runs that mode's resets, which a
	 * direct assignment would skip.
	 */
	public int state;
	public GameMenu game;
	public Player player;
	/**
	 * Set by beginScriptSection and cleared when advanceScript runs past sectionEnd. When a
	 * message in state 24 expires, this flag decides between stepping the script and returning to
	 * walking.
	 */
	public boolean scriptRunning=false;	
	/**
	 * Index of the skill highlighted in state 6. It picks a 4-character slot of skillNames and an
	 * entry of skillCosts and skillLevels, and later sets the damage multiplier in applyDamage and
	 * the number of after-images in drawSkillSprite.
	 */
	private int selectedSkill=0; //当前选中的招式
	/**
	 * Counts ticks since the last setState; advanceFrame raises it, and the battle, level-up and
	 * message timings compare against it.
	 */
	private int frameCount; //动画时钟
	/**
	 * Four 2-character labels; entry i is drawn from characters 2i and 2i+1, in the same order as
	 * menuCursor cases 0 to 3 in handleBattleMenuKey.
	 */
	private String menuLabels="攻击招式物品状态"; 
	/**
	 * Each skill takes a 4-character slot, padded with a space where the name is shorter, so slot
	 * i spans characters 4i to 4i+3. drawBattleMenu and opcode 21 both slice it that way.
	 */
	private String skillNames="撒石灰 龙爪手 雷电掌 神行百步";
	/**
	 * Shared by the battle menu (0 to 3) and the shop and item lists (0 to 5); setState resets it
	 * so each mode opens on its first entry.
	 */
	private int menuCursor;
	/**
	 * Stays 0 until applyDamage runs in the current animation, and applyDamage always stores at
	 * least 1, so 0 means no hit yet. drawBattle skips the shake, ring and number while it is 0.
	 */
	private int damageShown; //伤害扣血
	/**
	 * Ring size in pixels, stepped by advanceFrame through 2, 4, 8 and 48 during a hit.
	 */
	private int effectDiameter=0; //攻击特效圆圈大小
	private Image monsterImage;
	private Image playerImage;	
	/**
	 * Pose of the monster, 0 or 1: drawBattle adds it to the monster image index and shifts the
	 * sprite 4 pixels left and down per step.
	 */
	private int monsterFrame; //动画帧
	/**
	 * Fixed battle positions, with the monster at the top right and the player lower left; the
	 * skill sprite, rings and damage text are placed relative to these.
	 */
	private int monsterBaseX=78; //基础坐标
	private int monsterBaseY=5;
	private int playerBaseX=29;
	private int playerBaseY=40;
	/**
	 * Pose of the player in battle, 0 or 1: it picks loader image 8 or 9 and shifts the sprite 4
	 * pixels right and up toward the monster.
	 */
	private int playerFrame;
	/**
	 * Weapon shop page, 0 or 1; with menuCursor it forms the equipment index weaponPage*6 +
	 * menuCursor, so indexes 0 to 11 are reachable.
	 */
	private int weaponPage=0;	
	//信息表
	private String weaponNames="武器盔甲";	
	/**
	 * Descriptions for the six item slots, picked by the same menuCursor that selects the item in
	 * the shop and item lists.
	 */
	private String itemDescriptions = "补充40体力补充90体力"
			+ "补充全部体力补充30内力补充80内力补充全部法力";
	/**
	 * In state 19 it picks both the text drawn by drawDialog and the key handling in
	 * handleDialogKey; the values used run from 3 to 13. The shop handlers and enterPlace set it
	 * just before entering state 19.
	 */
	public int dialogType=0; // 商店及对话框类型
	
	/**
	 * Must be assigned from outside before a skill is used, because setState(10) reads its height
	 * to place the sprite.
	 */
	public Image skillSprite; 
	private int spriteX;
	private int spriteY;
	/**
	 * Monster stats for the current fight, filled by startEncounter or startCustomBattle;
	 * applyDamage lowers monsterHp, and advanceFrame ends the fight with state 11 once it is 0 or
	 * less.
	 */
	public int monsterMaxHp;
    public int monsterHp;
    public int monsterAttack;
    public int monsterDefense;
	/**
	 * Battle backdrop built by the encounter starters and dropped on entering state 0; every
	 * battle state draws it, so those states only work after an encounter has started.
	 */
	private Constants scene; 
	
	/**
	 * Story paging cursor: textRow is the current row, textOffset the position in storyText where
	 * the shown page starts, and charInRow how far into the current row that page begins.
	 */
	private int textRow;
	private int textOffset; 
	/**
	 * drawStoryText recomputes this on every paint, and handleStoryKey adds it to both textOffset
	 * and charInRow.
	 */
	private int textDrawn; //本页已绘制字符数
	private int charInRow; 
	/**
	 * Number of rows in the loaded story, read by readStoryText; paging ends once textRow reaches
	 * it.
	 */
	private int rowCount; 
	/**
	 * Two bytes per row: the character count of the row and an index into the speaker names, which
	 * take 4 characters each.
	 */
	private byte[] textWidths; 
	private String storyText="";
	/**
	 * Half-open range of record indexes for the running section, with scriptPc as the record being
	 * executed.
	 */
	private int sectionStart;
	private int sectionEnd;
	private int scriptPc;
	/**
	 * Set when an opcode 13 test passes and consumed by the next opcode 14.
	 */
	private boolean conditionHeld=false;
	/**
	 * Length of a wait in state 23, compared against frameCount.
	 */
	private int waitFrames=0;	
	private int scriptDirection; //脚本移动方向: 0=上, 1=下, 2=左, 3=右
	/**
	 * Ticks left in state 21 before the next record runs; opcode 0 sets it to twice its third
	 * parameter.
	 */
	private int scriptDelay; 
	/**
	 * 0 makes state 21 step the player; any other value steps the scripted actor through
	 * walkActor.
	 */
	private int scriptWalker;
	private String messageText; // 状态24显示的提示文本
	
	/**
	 * The Player receives the same GameMenu instance.
	 */
	public GameScreen2(GameMenu game) {
	       this.game = game;	       
	       this.player=new Player(this.game);
	   }
	
	/**
	 * Entering a state resets frameCount and menuCursor and clears per-state fields. State 10 uses
	 * playerImage and skillSprite, so both must be loaded before it is entered. State 11 pays the
	 * reward once, on entry.
	 */
	public void setState(int state) {
        this.state = state;
        this.frameCount = 0;
        this.menuCursor = 0;
        switch (this.state) {
            case 0:
                // Back on the map the battle backdrop and monster image are dropped, so a new
                // fight must come through startEncounter or startCustomBattle.
                scene = null;
                monsterImage = null;          
                break;
            case 4:
                // Starts the story at its first row and character; loadStory calls setState before
                // reading, so these resets come before the new row data is loaded.
                textRow = 0;
                textOffset = 0;
                textDrawn = 0;
                charInRow = 0;
                break;          
            case 5:
            case 7:
            case 8:
                // Each attack animation starts in the neutral pose, with no hit recorded and no
                // ring.
                playerFrame = 0;
                monsterFrame = 0;
                damageShown = 0;
                effectDiameter = 0;
                break;
            case 6:
                this.selectedSkill = 0;
                break;
            case 10:
                playerFrame = 0;
                monsterFrame = 0;
                damageShown = 0;
                effectDiameter = 0;
                // The sprite starts at the player's right edge with its bottom on the player's
                // top. For example a 20-pixel-wide player image puts it at x 49; advanceFrame then
                // moves it 5 pixels right and up on each of ticks 5 to 8.
                spriteX = playerBaseX + playerImage.getWidth();
                spriteY = playerBaseY - skillSprite.getHeight();
                break;
            case 11:
                // 背景音乐停止
            	MusicPlayer.stop();
                // The reward is granted here, once on entry, and drawLevelUp shows
                // player.rolledExp and rolledGold while this state lasts.
                player.rewardFromMonster();
                break;          
            case 15:
                // The weapon shop always opens on its first page.
                weaponPage = 0;
                break;
        }
	}	
	
	public void paint(Graphics g) {
        switch (this.state) {          
            // Walking, scripted walking and script waits draw only the map tiles.
            case 0:
            case 21:
            case 23:
                game.map.drawTiles(g);
                break;            
            // Status screen; state 3 leaves for game state 20 on key -7, and state 13 returns to
            // the battle menu.
            case 3:
            case 13:
                player.drawStatus(g);
                break;
            case 4:
                game.map.drawTiles(g);
                drawStoryText(g);
                break;            
            case 5:
            case 6:
                scene.drawBase(g);
                drawBattle(g);
                drawBattleMenu(g);
                break;           
            case 7:
            case 8:
                scene.drawBase(g);
                drawBattle(g);
                break;
            case 9:
                // Game over screen; key -7 returns to game state 1.
                int gameOverY = 38;
                game.drawFrame(g, 0, 0, 128, 128);
                g.setColor(0);
                g.drawString("完了完了...", 64, gameOverY, 17);
                g.drawString("死翘翘了~！", 64, gameOverY + 26, 17);
                game.drawRightSoftKey(g, "返回菜单", 0);
                break;
            case 10:
                scene.drawBase(g);
                drawBattle(g);
                // The flying skill sprite is shown only while frameCount is 5 to 10.
                if (frameCount > 4 && frameCount < 11) {
                    drawSkillSprite(g);
                }
                break;            
            case 11:
            case 12:
                drawLevelUp(g);
                break;
            case 15:
            case 16:
                drawShopMenu(g);
                break;
            case 17:
            case 18:
                drawItemMenu(g);
                break;
            case 19:
                game.map.drawTiles(g);
                drawDialog(g);
                break;
            case 22:
                // Map loading: each paint calls loadStep once and the bar shows stepIndex out of
                // spriteCount, so loading advances one step per repaint. When all steps are done
                // the camera is centered and the script moves past the load record.
                game.clearScreen(g, 16775668);
                game.map.loadStep();
                g.setColor(0);
                g.drawString("场景读取中", 64, 64, 17);
                drawBar(g, 44, 85, 40, game.map.spriteCount, game.map.stepIndex, 16775668, 0);
                if (game.map.stepIndex == game.map.spriteCount) {
                    centerCameraOnPlayer();
                    advanceScript();
                }
                break;            
            case 24:
            	// The message stays up while frameCount is below 4; after that a running script
            	// continues, otherwise control returns to walking.
            	if(frameCount<4) {
            		game.map.drawTiles(g);
            		drawMessage(g);
            	} else {
            		if(scriptRunning) {
            			advanceScript();
            		} else {
            		setState(0);
            		} } break;
        }
    }
		
	   /**
	    * Routes key codes by mode. States 7, 8, 10, 11, 12 and 21 to 24 have no case, so keys are
	    * ignored during attack animations, rewards, loading, scripted movement and messages.
	    */
	   public void handleKeyPress(int keyCode) {
	        switch (this.state) {
	            case 0:
	                handleWalkKey(keyCode);
	                break; 
	            case 5:
	                handleBattleMenuKey(keyCode);
	                break; 
	            case 6:
	                handleSkillKey(keyCode);
	                break; 
	            case 3:
	                if (keyCode == -7) {
	                    game.setNextState(20);
	                }
	                break; 
	            case 15:
	                handleWeaponShopKey(keyCode);
	                break; 
	            case 16:
	                handleItemShopKey(keyCode);
	                break; 
	            case 17:
	            case 18:
	                handleItemListKey(keyCode);
	                break; 
	            case 19:
	                handleDialogKey(keyCode);
	                break; 
	            case 13:
	                if (keyCode == -7) {
	                    setState(5);
	                }
	                break; 
	            case 9:
	                if (keyCode == -7) {
	                    game.setNextState(1);
	                }
	                break; 
	            case 4:
	                handleStoryKey(keyCode);
	        }
	    }
	   
	   /**
	    * Item list shared by state 17, reached from the battle menu, and state 18. The cursor
	    * wraps over the six slots and the selection key hands the slot to player.useItem. Key -7
	    * leaves state 18 through game state 20 and returns state 17 to the battle menu.
	    */
	   public void handleItemListKey(int keyCode) {
	        switch (keyCode) {
	        case -1:
	        case 50: // 上
	            menuCursor = GameMenu.wrapDecrement(menuCursor, 6, true);
	            break;
	        case -2:
	        case 56: // 下
	            menuCursor = GameMenu.wrapIncrement(menuCursor, 6, true);
	            break;
	        case -6:
	        case 53: // 使用
	           
	        	if (menuCursor != 6 || state == 18) {
	        		player.useItem(menuCursor);
	        	}
	        	 break;
	        case -7:// 返回
	        	if (state == 18) {
	                game.setNextState(20);
	            }
	            if (state == 17) {
	                setState(5);
	            }	            
	            break;
	        }
	    }
	   
   /**
    * Buys one of 6 items when gold covers its price, which is read from itemPrices, then shows
    * dialog 7 on success or 8 on failure.
    */
   public void handleItemShopKey(int keyCode) {
        switch (keyCode) {
        case -1:
        case 50:
            menuCursor = GameMenu.wrapDecrement(menuCursor, 6, true);
            break;
        case -2:
        case 56: 
            menuCursor = GameMenu.wrapIncrement(menuCursor, 6, true);
            break;
        case -6:
        case 53: 
            // Example: 50 gold and a price of 40 leaves 10 gold, adds one to that slot's count and
            // shows dialog 7; with 30 gold nothing changes and dialog 8 is shown.
            if (player.gold >= player.itemPrices[menuCursor]) {
                player.gold -= player.itemPrices[menuCursor];               
                player.itemCounts[menuCursor]++;
                dialogType = 7;
            } else {
                dialogType = 8;
            }           
            setState(19);
            break;
        case -7:
            // Leaving the shop shows the farewell dialog 4 rather than returning straight to the
            // map.
            dialogType = 4;          
            setState(19);           
            break;         
        }
    }
	   
	/**
	 * A row index is usable only while it is at most battleCount/3; for example 7 battles gives
	 * 7/3 = 2, so rows 0 to 2. Moves onto a locked row are ignored, and the page keys flip between
	 * two pages of six without touching the cursor. An item costs twice its slotValues entry.
	 */
	public void handleWeaponShopKey(int keyCode) {
        switch (keyCode) {
        case -1:
        case 50: {
            int prevCursor = GameMenu.wrapDecrement(menuCursor, 6, false);
            // Returning here also skips setState, so the shop stays on screen unchanged.
            if (prevCursor > player.battleCount / 3) {
                return;
            }
            menuCursor = prevCursor;
            break;
        }
        case -2:
        case 56: {
            int nextCursor = GameMenu.wrapIncrement(menuCursor, 6, false);
            if (nextCursor > player.battleCount / 3) {
                return;
            }
            menuCursor = nextCursor;
            break;
        }
        case -4:
        case 54: // 下一页
            weaponPage = GameMenu.wrapIncrement(weaponPage, 2, true);
            break;
        case -3:
        case 52: // 上一页
            weaponPage = GameMenu.wrapDecrement(weaponPage, 2, true);
            break;
        case -6:
        case 53:
            if (menuCursor > player.battleCount / 3) {
                return;
            } else {
                int equipIndex = weaponPage * 6 + menuCursor;
                // Gold is only charged after tryEquip accepts the item. Example: slotValues 25
                // costs 50; with 60 gold an accepted item leaves 10 and shows dialog 11, a
                // rejected one shows 9 and keeps the gold, and under 50 gold shows 10.
                if (player.gold >= player.slotValues[equipIndex] * 2) {
                    if (player.tryEquip(equipIndex)) {
                        player.gold -= player.slotValues[equipIndex] * 2;
                        dialogType = 11;
                    } else {
                        dialogType = 9;
                    }
                } else {
                    dialogType = 10;
                }
            }
            setState(19);
            break;
        case -7:
            dialogType = 6;           
            setState(19);          
            break;       
        }
    }

	/**
	 * Key -6 opens game state 20. Besides the arrow codes, digit keys 3, 1, 9 and 7 (codes 51, 49,
	 * 57, 55) move right, up, down and left, and the camera re-centers after every step.
	 */
	public void handleWalkKey(int keyCode) {
        switch (keyCode) {
            case -6:              
               game.setNextState(20);
                break;
            case -4:
            case 51:
            	player.moveRight();
                centerCameraOnPlayer();
                break;
            case -1:
            case 49:
            	player.moveUp();
                centerCameraOnPlayer();
                break;
            case -2:
            case 57:
            	player.moveDown();
                centerCameraOnPlayer();
                break;
            case -3:
            case 55:
            	player.moveLeft();
                centerCameraOnPlayer();
                break;
        } }
	
   /**
    * Switches on dialogType rather than on the key, so -6 and -7, the keys whose labels drawDialog
    * shows, lead to different places per dialog. Purchase results go back to their shop on -6 or
    * to its farewell on -7; greetings 3 and 5 open the item or weapon shop; farewells 4 and 6 only
    * close on -7.
    */
   public void handleDialogKey(int keyCode) {
        switch (dialogType) {
            // Save dialog: -6 saves and then leaves for game state 20, while -7 leaves without
            // saving.
            case 13:
                if (keyCode == -6) {
                    player.save();
                    game.setNextState(20);
                }
                if (keyCode == -7) {
                	game.setNextState(20);
                }
                break;
            // -6 goes to game state 1 and -7 to game state 20.
            case 12:
                if (keyCode == -6) {
                    game.setNextState(1);
                }
                if (keyCode == -7) {
                    game.setNextState(20);
                }
                break;
            case 11:
            case 10:
            case 9:
                if (keyCode == -6) {
                    setState(15);
                }
                if (keyCode == -7) {
                    dialogType = 6;
                    setState(19);
                }
                break;
            case 8:
            case 7:
                if (keyCode == -6) {
                    setState(16);
                }
                if (keyCode == -7) {
                    dialogType = 4;
                    setState(19);
                }
                break;
            case 6:
            case 4:
                if (keyCode == -7) {
                    setState(0);
                }
                break;
            case 5:
                if (keyCode == -6) {
                    setState(15);
                }
                if (keyCode == -7) {
                    setState(0);
                }
                break;
            case 3:
                if (keyCode == -6) {
                    setState(16);
                }
                if (keyCode == -7) {
                    setState(0);
                }
                break;
        }
    }
      
    /**
     * Menu entry 1 (skills) is skipped while learnedSkills is 0 because no skill is learned yet.
     * Both navigation keys wrap through the 4 entries.
     */
    public void handleBattleMenuKey(int keyCode) {
        switch (keyCode) {
        case -1:
        case 50:
            menuCursor = GameMenu.wrapDecrement(menuCursor, 4, true);
            if (player.learnedSkills == 0 && menuCursor == 1) {
                menuCursor = GameMenu.wrapDecrement(menuCursor, 4, true);
            }
            break;
        case -2:
        case 56:
            menuCursor = GameMenu.wrapIncrement(menuCursor, 4, true);
            if (player.learnedSkills == 0 && menuCursor == 1) {
                menuCursor = GameMenu.wrapIncrement(menuCursor, 4, true);
            }
            break;
        case -3:
        case 52:
            menuCursor = GameMenu.wrapDecrement(menuCursor, 4, true);
            if (player.learnedSkills == 0 && menuCursor == 1) {
                menuCursor = GameMenu.wrapDecrement(menuCursor, 4, true);
            }
            break;
        case -4:
        case 54:
            menuCursor = GameMenu.wrapIncrement(menuCursor, 4, true);
            if (player.learnedSkills == 0 && menuCursor == 1) {
                menuCursor = GameMenu.wrapIncrement(menuCursor, 4, true);
            }
            break;
        case -6: 
        case 53:
            // Cursor 0 starts a plain attack (7), 1 opens the skill list (6), 2 the battle item
            // list (17) and 3 the status view (13).
            switch (menuCursor) {
                case 0:
                    setState(7);
                    break;
                case 1: 
                    if (player.learnedSkills != 0) {
                        setState(6); 
                    }
                    break;
                case 2: 
                    setState(17);
                    break;
                case 3: 
                    setState(13);
                    break;
            }
            break;
       
        }
    }
    
   /**
    * Using a skill costs skillCosts[i] mp and raises skillLevels[i]. Without enough mp the key does
    * nothing. Selection wraps over learnedSkills.
    */
   public void handleSkillKey(int keyCode) {
        switch (keyCode) {
        case 53: 
        case -6: 
            // Example: 10 mp against a cost of 12 ignores the key; with 15 mp the cost leaves 3,
            // the skill's level rises and the skill animation starts. skillLevels rises before the
            // attack resolves.
            if (player.mp < player.skillCosts[selectedSkill]) {
                return;
            }           
            player.mp -= player.skillCosts[selectedSkill];
            player.skillLevels[selectedSkill]++;           
            setState(10);
            break;
        case -4:
        case 54:
            // Left, right, up and down all cycle through the learned skills.
            selectedSkill = GameMenu.wrapIncrement(selectedSkill, player.learnedSkills, true);
            break;
        case -3:
        case 52:
            selectedSkill = GameMenu.wrapDecrement(selectedSkill, player.learnedSkills, true);
            break;
        case -2:
        case 56:
            selectedSkill = GameMenu.wrapIncrement(selectedSkill, player.learnedSkills, true);
            break;
        case -1:
        case 50:
            selectedSkill = GameMenu.wrapDecrement(selectedSkill, player.learnedSkills, true);
            break;
        case -7:
            // Cancel returns to the battle menu; selectedSkill is only reset the next time state 6
            // is entered.
            setState(5);
           
            break;
        default:
          
            break;
        }
    }
         
    /**
     * Acts on the current event parameter: 1 greets with the item shop dialog, 2 with the weapon
     * shop dialog, and 3 and 4 move the player to fixed positions on maps 1 and 0. Other values do
     * nothing.
     */
    public void enterPlace() {
        switch (player.currentEventParam) {
            case 1:
                dialogType = 3;
                setState(19);
                break;
            case 2:
                dialogType = 5;
                setState(19);
                break;
            case 3:
                player.changeMap(1, 56, 56);
                break;
            case 4:
                player.changeMap(0, 12, 12);
                break;
        }
    }
  
    public void advanceFrame() {
        // frameCount rises first, so the first tick in a new state sees 1.
        frameCount++;
        switch (state) {
            // Player attack timeline: pose 1 on ticks 2 and 3, damage on tick 4, rings of 2, 4, 8
            // and 48 on ticks 7, 8, 10 and 11, then from tick 12 a win (state 11) or the monster's
            // turn (state 8).
            case 7:
                if (frameCount < 4) {
                    if (frameCount > 1) {
                        playerFrame = 1;
                    }
                } else {
                    playerFrame = 0;
                }
                if (frameCount == 4) {
                    applyDamage(); 
                }
                if (frameCount == 7) {
                    effectDiameter = 2;
                }
                if (frameCount == 8) {
                    effectDiameter = 4;
                }
                if (frameCount == 10) {
                    effectDiameter = 8;
                }
                if (frameCount == 11) {
                    effectDiameter = 48;
                }
                if (frameCount > 11) {
                    if (this.monsterHp <= 0) {
                        setState(11);
                        break;
                    } 
                    else 
                        {
                        setState(8);
                    }
                }
                break;

            // Monster turn mirrors the player attack. A hit that drops hp to 0 or less moves to
            // state 9 inside applyDamage, which zeroes frameCount, so none of the later checks
            // fire this tick; otherwise the menu returns from tick 12.
            case 8:
                if (frameCount < 4) {
                    if (frameCount > 1) {
                        monsterFrame = 1;
                    }
                } else {
                    monsterFrame = 0;
                }
                if (frameCount == 4) {
                    applyDamage(); 
                }
                if (frameCount == 7) {
                    effectDiameter = 2;
                }
                if (frameCount == 8) {
                    effectDiameter = 4;
                }
                if (frameCount == 10) {
                    effectDiameter = 8;
                }
                if (frameCount == 11) {
                    effectDiameter = 48;
                }
                if (frameCount > 11) {
                    setState(5);
                }
                break;

            // Skill timeline: pose 1 from tick 4, the sprite flies on ticks 5 to 8 (20 pixels
            // right and up in all), rings on 9, 11, 13 and 14 with the damage on 11, and the
            // result is decided from tick 15.
            case 10:
                if (frameCount > 3) {
                    playerFrame = 1; 
                }
                if (frameCount > 4 && frameCount < 9) {
                    spriteX += 5; 
                    spriteY -= 5;
                } else if (frameCount >= 9 && frameCount < 15) {
                    if (frameCount == 9) {
                        effectDiameter = 2;
                    }
                    if (frameCount == 11) {
                        effectDiameter = 4;
                        applyDamage();
                    }
                    if (frameCount == 13) {
                        effectDiameter = 8;
                    }
                    if (frameCount == 14) {
                        effectDiameter = 48;
                    }
                } else if (frameCount >= 15) {
                    if (this.monsterHp <= 0) {
                        setState(11);
                        break;
                    } else {
                        setState(8);
                    }
                }
                break;

            // The reward screen lasts until tick 11; a level gain shows state 12, otherwise play
            // resumes on the map and performAction runs.
            case 11: {
                if (frameCount > 10) {
                    if (player.levelUp()) {
                        setState(12);
                    } else {
                        setState(0);
                        player.performAction();
                    }
                }
                break; }

            // Level-up gains stay on screen until tick 21, which leaves time for drawLevelUp to
            // reveal all four lines on ticks 8 to 14.
            case 12:
                if (frameCount > 20) {
                    setState(0);
                    player.performAction();
                }
                break;
            
            // Scripted walk: each tick either counts down scriptDelay or runs the next record, and
            // the walker then steps once in scriptDirection in the same tick. A record with p3 of
            // 4 gives eight delay ticks, each with a step, and the next record runs on the ninth.
            case 21:
                if (scriptDelay > 0) {
                    scriptDelay--;
                } else {
                    advanceScript();
                }
                if (scriptWalker == 0) {
                    switch (scriptDirection) {
                        case 0:
                        	player.moveUp();
                            break;
                        case 1:
                            player.moveDown();
                            break;
                        case 2:
                            player.moveLeft();
                            break;
                        case 3:
                            player.moveRight();
                            break;
                    }                   
                    centerCameraOnPlayer();
                } else {
                    player.walkActor();
                }
                break;          
            // frameCount also rises here, so it climbs by 2 per tick. With waitFrames 10, as
            // opcode 11 sets it, the wait ends on the sixth tick when frameCount reaches 12;
            // player.tick returns to 0, ending the fixed pose of opcode 11.
            case 23: 
            	frameCount++;
                if (frameCount > waitFrames) {
                    waitFrames = 0;
                    player.tick = 0; 
                    advanceScript();
                }
                break;
        }
    }   
    
    /**
     * Type 0 draws the player at posX/posY. Tick 4 shows a single fixed image. Any other type
     * draws the scripted actor at actorX/actorY. Frames 0 and 2 share column 0, and frame 3 uses
     * column 2. Directions 1 and 3 draw mirrored column order (2-frame).
     */
    public void drawCharacter(Graphics g, int characterType) {
        int screenX;
        int screenY;
        int animFrame;
        int direction;
        Image backImage;
        Image frontImage;
        if (characterType == 0) {
            screenX = player.screenX(player.posX, player.posY) - game.map.offsetX;
            screenY = player.screenY(player.posX, player.posY) - game.map.offsetY;
            animFrame = player.tick;
            direction = player.moveDir;
            if (animFrame == 4) {
            	// Tick 4 is the fixed pose that opcode 11 sets. It reuses the playerImage field,
            	// which drawBattle reloads on every battle paint.
            	this.playerImage = game.loader.getImage(9); 
                g.drawImage(this.playerImage, screenX, screenY, 20);
                return;
            }
            backImage = game.playerBackImage;
            frontImage = game.playerFrontImage;
        } else {
            screenX = player.screenX(player.actorX, player.actorY) - game.map.offsetX;
            screenY = player.screenY(player.actorX, player.actorY) - game.map.offsetY;
            animFrame = player.actorFrame;
            direction = player.actorFacing;
            backImage = game.actorBackImage;
            frontImage = game.actorFrontImage;
        }        
        // Frame 1 keeps column 1, so a 0-1-2-3 cycle shows columns 0, 1, 0, 2.
        switch (animFrame) {
            case 0:
            case 2:
                animFrame = 0;
                break;
            case 3:
                animFrame = 2;
                break;
        }        
        // Directions 0 and 3 use the back sheet and 1 and 2 the front sheet, each cell 16 by 26
        // pixels. For example frame 3 facing direction 3 reads from x 16*(2-2) = 0.
        switch (direction) {
            case 0: 
                GameMenu.drawClipped(g, backImage, screenX, screenY, 16 * animFrame, 0,
                        16, 26);
                break;
            case 1:
                GameMenu.drawClippedDirect(g, frontImage, screenX, screenY,
                        16 * (2 - animFrame), 0, 16, 26);
                break;
            case 2:
                GameMenu.drawClipped(g, frontImage, screenX, screenY, 16 * animFrame, 0,
                        16, 26);
                break;
            case 3:
                GameMenu.drawClippedDirect(g, backImage, screenX, screenY,
                        16 * (2 - animFrame), 0, 16, 26);
                break;
        }
    }
    
    public void centerCameraOnPlayer() {    	
    	// Skipped when the whole map fits the screen, so the offsets keep their values.
    	if(game.map.fitsScreen) return;
    	 int playerScreenX = player.screenX(player.posX, player.posY);
  	   int playerScreenY = player.screenY(player.posX, player.posY);
          // Subtracting 64 puts the player at the center of the 128-pixel view; a player at screen
          // x 40 gives -24, which the next check raises to 0.
          game.map.offsetX = playerScreenX - 64;
          game.map.offsetY = playerScreenY - 64;
          if (game.map.offsetX < 0) {
              game.map.offsetX = 0;
          }
          if (game.map.offsetX > game.map.mapWidth * 32 - 22) {
              game.map.offsetX = game.map.mapWidth * 32 - 128;
          }
          if (game.map.offsetY < 0) {
              game.map.offsetY = 0;
          }
          if (game.map.offsetY > game.map.mapHeight * 16 - 22) {
              game.map.offsetY = game.map.mapHeight * 16 - 128;
          }
      }

    /**
     * The same clamping as centerCameraOnPlayer, but centered on a tile converted through the map.
     */
    public void centerCameraAt(int centerX, int centerY) {      
    	if(game.map.fitsScreen) return;
        int pixelX = game.map.isoX(centerX, centerY);
        int pixelY = game.map.isoY(centerX, centerY);
        game.map.offsetX = pixelX - 64;
        game.map.offsetY = pixelY - 64;       
        if (game.map.offsetX < 0) {
            game.map.offsetX = 0;
        }
        if (game.map.offsetX > game.map.mapWidth * 32 - 22) {
            game.map.offsetX = game.map.mapWidth * 32 - 128;
        }
        if (game.map.offsetY < 0) {
            game.map.offsetY = 0;
        }
        if (game.map.offsetY > game.map.mapHeight * 16 - 22) {
            game.map.offsetY = game.map.mapHeight * 16 - 128;
        }
    }
            
    /**
     * Four 32x20 boxes across the bottom of the arena at y 68, the selected one raised 4 pixels.
     * Box 1 is left out while no skill is learned, a gap that matches the cursor skipping it.
     */
    public void drawBattleMenu(Graphics g) {
        int menuIconWidth = 32;
        int menuIconHeight = 20;
        int menuY = 88 - menuIconHeight;
        for (int i = 0; i < 4; i++) {
            int y = menuY;
            if (player.learnedSkills == 0 && i == 1) {
                continue;
            }
            if (i == menuCursor) {
                y -= 4;
            }
            game.drawSmallFrame(g, menuIconWidth * i, y, menuIconWidth, menuIconHeight);
            g.setColor(0);
            g.drawSubstring(menuLabels, i * 2, 2, menuIconWidth * i + (menuIconWidth >> 1), y + 4, 17);
        }
        // In state 6 the learned skills are listed in a 64x64 frame at the top right, 13 pixels
        // apart, the selected one in blue.
        if (state == 6) {
            int skillX = 64;
            int skillY = 2;
            int skillWidth = 64;
            int skillHeight = 64;
            game.drawFrame(g, skillX, skillY, skillWidth, skillHeight);
            for (int j = 0; j < player.learnedSkills; j++) {
                if (j == selectedSkill) {
                	g.setColor(255);
                } else {
                	g.setColor(0);
                }
                g.drawSubstring(skillNames, j * 4, 4, skillX + (skillWidth >> 1), skillY + j * 13 + 4, 17);
            }
        }
    }
   
    public void drawBattle(Graphics g) {
    	playerImage=null;
    	// Images come from the loader on every paint: player image 8 or 9 by pose, and monster
    	// image currentEventParam*2 plus its pose. The status bar sits at y 88, below the arena.
    	this.playerImage = game.loader.getImage(8+playerFrame); 
    	monsterImage=null;  
    	this.monsterImage = game.loader.getImage((player.currentEventParam * 2 )+ monsterFrame); 
        drawStatusBar(g, 88);
        int ringColor = 0;
        int textX = 0;
        int textY = 0;
        int circleX = 0;
        int circleY = 0;
        if (state == 10) {
            // Skill hits draw the ring in a different color from the black of plain hits.
            ringColor = 13879540;
        }
        // Before a hit only the sprites are drawn, each shifted 4 pixels per pose step toward the
        // other.
        if (damageShown == 0) {
            g.drawImage(playerImage, playerBaseX + (playerFrame * 4), playerBaseY - (playerFrame * 4), 20);
            g.drawImage(monsterImage, monsterBaseX - (monsterFrame * 4), monsterBaseY + (monsterFrame * 4), 20);
            return;
        }
        int monsterWidth = monsterImage.getWidth();
        int monsterHeight = monsterImage.getHeight();
        int playerWidth = playerImage.getWidth();
        int playerHeight = playerImage.getHeight();
        int playerShakeX = 0;
        int monsterShakeX = 0;       
        // States 7 and 10 aim the ring and number at the monster, and state 8 at the player. The
        // shake (frameCount % 7) - 3 swings from -3 to 3; tick 9 gives 2 - 3 = -1.
        if (state == 7 || state == 10) {
            textX = monsterBaseX + monsterWidth - 8;
            textY = playerBaseY - 8;
            circleX = monsterBaseX + (monsterWidth >> 1);
            circleY = monsterBaseY + (monsterHeight >> 1);
            monsterShakeX = (frameCount % 7) - 3;
        } else if (state == 8) {
            textX = playerBaseX;
            textY = playerBaseY - 8;
            circleX = playerBaseX + (playerWidth >> 1);
            circleY = playerBaseY + (playerHeight >> 1);
            playerShakeX = (frameCount % 7) - 3;
        }
        g.drawImage(playerImage, playerBaseX + playerShakeX + (playerFrame * 4), playerBaseY - (playerFrame * 4), 20);
        g.drawImage(monsterImage, monsterBaseX + monsterShakeX - (monsterFrame * 4), monsterBaseY + (monsterFrame * 4), 20);
        drawCircle(g, circleX, circleY, effectDiameter, ringColor);
        drawDamageNumber(g, textX, textY, 16711680);
    }
    
    /**
     * The final 48 ring is drawn dotted (above 40).
     */
    private void drawCircle(Graphics g, int centerX, int centerY, int diameter, int color) {
		if (diameter > 40) {
			g.setStrokeStyle(Graphics.DOTTED);
        } else {
        	g.setStrokeStyle(Graphics.SOLID);
        }
		g.setColor(color);
		g.drawArc(centerX - (diameter >> 1), centerY - (diameter >> 1), diameter, diameter, 0, 360);
    }
    /**
     * Draws the number in the given color, then a black copy one pixel down and to the right over
     * it.
     */
    private void drawDamageNumber(Graphics g, int x, int y, int color) {
		g.setColor(color);
		g.drawString("-" + damageShown, x, y, 20);
		g.setColor(0);
		g.drawString("-" + damageShown, x + 1, y + 1, 20);
    }
    /**
     * The box is 96x64 at the bottom, starting at x 16. In state 12 the old level is level minus
     * levelsGained, so level 5 after 2 gains reads 3-->5, and each gain line appears two ticks
     * after the previous one.
     */
    private void drawLevelUp(Graphics g) {
        int dialogHeight = 64;
        int dialogY = 128 - dialogHeight;
        int dialogWidth = 96;
        int dialogX = (128 - dialogWidth) >> 1;
        game.drawFrame(g, dialogX, dialogY, dialogWidth, dialogHeight);
        g.setColor(0);
        if (state == 11) {
            g.drawString("获得经验值  " + player.rolledExp, 64, dialogY + 14, 17);
            g.drawString("获得银两  " + player.rolledGold, 64, dialogY + 34, 17);
        } else if (state == 12) {
            dialogY += 6;
            g.drawString("等级   " + (player.level - player.levelsGained) + "-->" + player.level, 64, dialogY + 2, 17);
            dialogY += 14;
            if (frameCount < 8) return;
            g.drawString("生命 +" + player.hpGain, dialogX + 4, dialogY, 20);
            if (frameCount < 10) return;
            g.drawString("内力 +" + player.mpGain, 64 + 4, dialogY, 20);
            dialogY += 14;
            if (frameCount < 12) return;
            g.drawString("攻击 +" + player.attackGain, dialogX + 4, dialogY, 20);
            if (frameCount < 14) return;
            g.drawString("防御 +" + player.defenseGain, 64 + 4, dialogY, 20);
            dialogY += 14;
        }
    }
    
    /**
     * Player hp and mp bars sit on the left and the monster hp bar on the right at x 72, all 40
     * pixels wide.
     */
    public void drawStatusBar(Graphics g, int yPos) {
        int barWidth = 40;
        game.drawFrame(g, 0, yPos, 128, 40);
        drawBar(g, 16, yPos + 8, barWidth, player.maxHp, player.hp, 16777215, 16711680);
        drawBar(g, 16, yPos + 24, barWidth, player.maxMp, player.mp, 16777215, 255);
        drawBar(g, 112 - barWidth, yPos + 8, barWidth, monsterMaxHp, monsterHp, 16777215,
                16711680);
    }
    
    /**
     * Nothing is drawn for a maximum of 0 or less or a negative current value. The fill is
     * integer-scaled: 37 of 120 in a 40-pixel bar gives 1480/120 = 12 pixels.
     */
    public void drawBar(Graphics g, int x, int y, int barWidth, int maxValue, int currentValue, int bgColor,
            int fillColor) {
        if (maxValue <= 0) {
            return;
        }
        if (currentValue < 0) {
            return;
        }
        int fillWidth = currentValue * barWidth / maxValue;
        int barHeight = 6;
        g.setColor(0);
        g.drawRect(x, y, barWidth, barHeight);
        g.setColor(bgColor);
        g.fillRect(x, y, barWidth, barHeight);
        g.setColor(fillColor);
        g.fillRect(x, y, fillWidth, barHeight);
    }
    
    /**
     * Computes the hit once per animation. A nonzero damageShown blocks repeat calls until
     * setState clears it. Damage is attack minus defense with a floor of 1. A skill hit multiplies
     * it by selectedSkill+2, so skill 0 deals double damage. For example, attack 10 against
     * defense 7 with skill 1 deals 3*3=9.
     */
    private void applyDamage() {
        // 如果damageShown已经设置，则不再计算
        if (damageShown != 0) {
            return;
        }
        if (state == 7) {
            // 玩家攻击怪物
            if (player.attack > monsterDefense) {
                damageShown = player.attack - monsterDefense;
            } else {
                damageShown = 1;
            }
            monsterHp -= damageShown;
        } else if (state == 8) {
            // 怪物攻击玩家
            if (monsterAttack > player.defense) {
                damageShown = monsterAttack - player.defense;
            } else {
                damageShown = 1;
            }
            player.hp -= damageShown;
            if (player.hp <= 0) {
            	// Death stops the music before the game-over screen.
            	MusicPlayer.stop();
                setState(9);
            }
        } else if (state == 10) {
            // 技能攻击
            if (player.attack > monsterDefense) {
                damageShown = player.attack - monsterDefense;
            } else {
                damageShown = 1;
            }
            // 技能攻击力乘数 (选中技能索引 + 2)
            damageShown *= selectedSkill + 2;

            monsterHp -= damageShown;
        }
    }
    
    /**
     * Full-screen shop list with rows 15 pixels apart from y 4. The item shop lists all six slots
     * with prices and a description box; the weapon shop puts the page title on the first row, so
     * its highlight and entries sit one row lower.
     */
    public void drawShopMenu(Graphics g) {
        int menuHeight = 128;
        int menuWidth = 128;
        game.drawFrame(g, 0, 0, menuWidth, menuHeight);
        int textY = 4;
        int rowHeight = 15;
        int menuContentWidth = 112;
        int menuContentX = (128 - menuContentWidth) >> 1;
        g.setColor(13395301);
        if (state == 16) {
            g.fillRect(menuContentX, textY + (menuCursor * rowHeight), menuContentWidth, rowHeight);
            g.setColor(0);
            // 绘制6行物品项
            for (int i = 0; i < 6; i++) {
                g.drawSubstring(player.itemNames, i * 4, 4, 32, textY + (i * rowHeight), 17);
                g.drawString(player.itemPrices[i] + " 两银子", 96, textY + (i * rowHeight), 17);
            }
            drawSelectionCursor(g);
        }
        if (state == 15) {
            g.fillRect(menuContentX, textY + ((menuCursor + 1) * rowHeight), menuContentWidth, rowHeight);
            g.setColor(0);
            g.drawString(weaponNames.substring(weaponPage * 2, weaponPage * 2 + 2) + "(4,6切换)", 64, textY,
                    17);
            // 每个装备名占5个字符
            String equipmentNames = "木剑   铁剑   钢剑   精钢剑  青虹剑  倚天剑  布衣   皮甲   锁子甲  金丝甲  天蚕甲  软猬甲  铜剑   大刀   绝世好剑 七星剑  流星剑  小李飞刀 斩龙剑  伏魔剑  屠龙刀  硬皮甲  铁甲   青铜甲  古铜甲  玄铁甲  乌金甲  乾坤甲  青龙甲  斩龙甲  ";
            for (int i = 0; i < 6; i++) {
                // Only unlocked rows, those with i at most battleCount/3, are listed. Names come
                // from 5-character slots of equipmentNames at weaponPage*6 + i, and the price
                // shown is twice slotValues.
                if (i <= player.battleCount / 3) {
                    int equipIndex = weaponPage * 6 + i;
                    g.drawSubstring(equipmentNames, equipIndex * 5, 5, 32, textY + ((i + 1) * rowHeight), 17);
                    g.drawString((player.slotValues[equipIndex] * 2) + "两银子", 96, textY + ((i + 1) * rowHeight),
                            17);
                }
            }
        }
        game.drawLeftSoftKey(g, "付钱", 0);
        game.drawRightSoftKey(g, "离开", 0);
    }
    
    public void drawSelectionCursor(Graphics g) {
        // Draws a 78x26 box just below the selected row with that slot's description. In state 18
        // nothing is drawn for an empty slot; in states 16 and 17 the box shows whatever the
        // count.
        if (player.itemCounts[menuCursor] == 0 && state == 18) {
            return;
        }
        int textY = 4;
        int rowHeight = 15;
        int cursorX = 32;
        int cursorY = textY + (menuCursor * rowHeight) + 13;
        int cursorWidth = 78;
        int cursorHeight = 26;
        g.setColor(0);
        g.fillRect(cursorX, cursorY, cursorWidth, cursorHeight);
        g.setColor(16777215);
        g.drawRect(cursorX, cursorY, cursorWidth, cursorHeight);
        g.setColor(16776960);
        // Each description takes 6 characters in itemDescriptions.
        g.drawSubstring(itemDescriptions, menuCursor * 6, 6, 71, cursorY + 6, 17);
    }
    
    /**
     * Only slots with a count are written, but each keeps its own row, so empty slots leave gaps
     * and the highlight can sit on an empty row. With no items a single notice replaces the list
     * and no description box is drawn.
     */
    public void drawItemMenu(Graphics g) {
        int menuHeight = 128;
        int menuWidth = 128;
        game.drawFrame(g, 0, 0, menuWidth, menuHeight);
        int textY = 4;
        int rowHeight = 15;
        int menuContentWidth = 112;
        int menuContentX = (128 - menuContentWidth) >> 1;
        g.setColor(13395301);
        g.fillRect(menuContentX, textY + (menuCursor * rowHeight), menuContentWidth, rowHeight);
        g.setColor(0);
        boolean noItems = true;
        for (int i = 0; i < 6; i++) {
            if (player.itemCounts[i] > 0) {
                noItems = false;
                g.drawSubstring(player.itemNames, i * 4, 4, 32, textY + (i * rowHeight), 17);
                g.drawString("数量 " + player.itemCounts[i], 96, textY + (i * rowHeight), 17);
            }
        }
        if (noItems) {
            g.drawString("无任何可用物品", 64, textY, 17);
        } else {
            drawSelectionCursor(g);
        }
        game.drawLeftSoftKey(g, "使用", 0);
        game.drawRightSoftKey(g, "返回", 0);
    }
    
    /**
     * Bottom box 47 pixels tall for state 19; each dialogType writes two centered lines and the
     * soft-key labels that handleDialogKey acts on. Types without a case leave the box empty.
     */
    public void drawDialog(Graphics g) {
        int dialogHeight = 47;
        int dialogY = 128 - dialogHeight;
        int dialogWidth = 128;
        int dialogX = (128 - dialogWidth) >> 1;
        game.drawFrame(g, dialogX, dialogY, dialogWidth, dialogHeight);
        g.setColor(0);
        switch (dialogType) {
            // 钱不够（武器盔甲）
            case 10:
                g.drawString("你的钱不够,", 64, dialogY + 4, 17);
                g.drawString("想办法赚点钱先吧。", 64, dialogY + 17, 17);
                game.drawLeftSoftKey(g, "购买", 0);
                game.drawRightSoftKey(g, "离开", 0);
                break;
            // 装备不如身上的（武器盔甲）
            case 9:
                g.drawString("这个没你身上的好,", 64, dialogY + 4, 17);
                g.drawString("我可是童叟无欺。", 64, dialogY + 17, 17);
                game.drawLeftSoftKey(g, "继续", 0);
                game.drawRightSoftKey(g, "离开", 0);
                break;
            // 购买成功（武器盔甲）
            case 11:
                g.drawString("新装备已经覆盖了,", 64, dialogY + 4, 17);
                g.drawString("旧装备", 64, dialogY + 17, 17);
                game.drawLeftSoftKey(g, "继续", 0);
                game.drawRightSoftKey(g, "离开", 0);
                break;
            // 欢迎光临
            case 6:
                g.drawString("欢迎常来看看,", 64, dialogY + 4, 17);
                g.drawString("我常进些新货的哦。", 64, dialogY + 17, 17);
                game.drawRightSoftKey(g, "离开", 0);
                break;
            // 购买成功（药材）
            case 7:
                g.drawString("多谢光顾，", 64, dialogY + 4, 17);
                g.drawString("还要什么吗?", 64, dialogY + 17, 17);
                game.drawLeftSoftKey(g, "继续", 0);
                game.drawRightSoftKey(g, "离开", 0);
                break;
            // 休息
            case 12:
                g.drawString("小宝，", 64, dialogY + 4, 17);
                g.drawString("要休息一会吗？", 64, dialogY + 17, 17);
                game.drawLeftSoftKey(g, "离开", 0);
                game.drawRightSoftKey(g, "返回", 0);
                break;
            // 存档
            case 13:
                g.drawString("要把记录覆盖在", 64, dialogY + 4, 17);
                g.drawString("原档案上吗？", 64, dialogY + 17, 17);
                game.drawLeftSoftKey(g, "确定", 0);
                game.drawRightSoftKey(g, "取消", 0);
                break;
            case 3:
                g.drawString("小伙子,", 64, dialogY + 4, 17);
                g.drawString("想要买什么药材啊?", 64, dialogY + 17, 17);
                game.drawLeftSoftKey(g, "购买", 0);
                game.drawRightSoftKey(g, "离开", 0);
                break;
            // 武器盔甲商人对话
            case 5:
                g.drawString("要买点防身武器么?", 64, dialogY + 4, 17);
                g.drawString("多隆我给你打个八折", 64, dialogY + 17, 17);
                game.drawLeftSoftKey(g, "购买", 0);
                game.drawRightSoftKey(g, "离开", 0);
                break;
            // 钱不够（药材）
            case 8:
                g.drawString("你的钱不够。", 64, dialogY + 4, 17);
                g.drawString("要点别的么?", 64, dialogY + 17, 17);
                game.drawLeftSoftKey(g, "购买", 0);
                game.drawRightSoftKey(g, "离开", 0);
                break;
            // 药材商人告别
            case 4:
                g.drawString("家中常备良药，", 64, dialogY + 4, 17);
                g.drawString("生活真需要~~！", 64, dialogY + 17, 17);
                game.drawRightSoftKey(g, "离开", 0);
                break;
        }
    }
    
    public void drawSkillSprite(Graphics g) {
        // 绘制中心精灵
        g.drawImage(skillSprite, spriteX, spriteY, 20);
        // 招式序号越大，绘制的残影越多
        if (selectedSkill == 0) {
            return;
        }
        // Skill 1 adds a copy at (-6,-6), skill 2 another at (+6,+6) and skill 3 a fourth at
        // (-12,-12).
        g.drawImage(skillSprite, spriteX - 6, spriteY - 6, 20);
        if (selectedSkill == 1) {
            return;
        }
        g.drawImage(skillSprite, spriteX + 6, spriteY + 6, 20);
        if (selectedSkill == 2) {
            return;
        }
        g.drawImage(skillSprite, spriteX - 12, spriteY - 12, 20);
    }
    
    /**
     * Opens a fight against a monster from Player's tables. The bonus battleCount/15 is added to
     * hp, attack and defense, so 31 battles gives +2. The backdrop is built before setState(5), so
     * the first battle paint has it.
     */
    public void startEncounter(int eventParam) {    
        player.currentEventParam = eventParam;     
        // 背景音乐停止
        MusicPlayer.stop();
        this.monsterImage = game.loader.getImage(eventParam *4+0);  //加载怪物图
        // 应用战斗次数加成到怪物属性 (每15次战斗增加1点属性)
        int battleBonus = player.battleCount / 15;
        this.monsterMaxHp = player.monsterHps[eventParam] + battleBonus;
        this.monsterHp = this.monsterMaxHp;
        this.monsterAttack = player.monsterAttacks[eventParam] + battleBonus;
        this.monsterDefense = player.monsterDefenses[eventParam] + battleBonus;   
        // 创建战斗场景地图
        scene = new Constants(4, 6, 6);
        // 进入战斗状态
        setState(5);    
        // 背景音乐播放
    	game.musicPlayer.play();
    }
    
    /**
     * Script-defined fight: hp is used as given, while attack and defense still get the
     * battleCount/15 bonus. Opcode 16 passes byte parameters, so from scripts each value lies
     * between -128 and 127.
     */
    public void startCustomBattle(int monsterIndex, int monsterHp, int monsterAttack, int monsterDefense) {    
        player.currentEventParam = monsterIndex;     
        // 背景音乐停止
        MusicPlayer.stop();
        this.monsterImage = game.loader.getImage(monsterIndex *4+0);  //加载怪物图   
        // 应用战斗次数加成到怪物攻防 (每15次战斗增加1点属性)
        int battleBonus = player.battleCount / 15;
        this.monsterMaxHp = monsterHp;
        this.monsterHp = this.monsterMaxHp;
        this.monsterAttack = monsterAttack+ battleBonus;
        this.monsterDefense = monsterDefense+ battleBonus;       
        // 创建战斗场景地图
        scene = new Constants(4, 6, 6);
        // 进入战斗状态
        setState(5);    
        // 背景音乐播放
    	game.musicPlayer.play();
    }

    /**
     * setState(4) runs first to reset the paging counters, then readStoryText fills storyText,
     * rowCount and textWidths for drawStoryText.
     */
    public void loadStory(int eventParam) {       
        player.currentEventParam = eventParam;      
        setState(4);
        storyText=readStoryText(eventParam);      
    }
    
    /**
     * Reads one entry from the resource /t: a byte with the story count, a 2-byte total row count,
     * 6 bytes per story, 2 bytes per row, then the text block. Any exception is swallowed and null
     * is returned. Besides the returned text it overwrites rowCount and textWidths, so opcode 19
     * also replaces the story paging data.
     */
    private String readStoryText(int storyIndex) {
        String storyContent = null;
        try {
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/t"));
            // 读取总故事数量
            int totalStories = dis.readUnsignedByte();
            int totalRows = dis.readUnsignedShort();
            // Skips to this story's 6-byte record: first row (1 byte), row count (signed byte),
            // then text start and text length (2 bytes each). Story 2 skips 12 bytes.
            dis.skipBytes(storyIndex * 6);
            // 读取起始行
            int firstRow = dis.readUnsignedByte();
            // 读取行数
            rowCount = dis.readByte();
            // 读取文本起始偏移
            int textStart = dis.readUnsignedShort();
            // 读取文本总长度
            int textLength = dis.readUnsignedShort();
            // Skips the remaining story records to reach the row table.
            dis.skipBytes((totalStories - storyIndex - 1) * 6);
            // 读取每行信息 (每行2字节：字数和说话人)
            textWidths = new byte[rowCount * 2];
            // Jumps to this story's rows and reads rowCount pairs of bytes.
            dis.skipBytes(firstRow * 2);
            dis.readFully(textWidths);
            // Skips the remaining row records so the stream sits at the start of the text block.
            // textStart is then relative to that point.
            dis.skipBytes((totalRows - firstRow - rowCount) * 2);
            storyText = "";
            // textLength counts bytes decoded as UTF-8, so the string is shorter than textLength
            // when characters take several bytes.
            dis.skipBytes(textStart);
            byte[] textBuffer = new byte[textLength];
            dis.readFully(textBuffer);
            storyContent = new String(textBuffer, 0, textLength, "UTF-8");
            dis.close();
        } catch (Exception e) {
            // 忽略异常
        }
        return storyContent;
    }
    
    /**
     * Draws one page of the current row: a name tab above a 42-pixel frame at y 86, then up to two
     * lines of 9 characters. With a 20-character row the first page shows 9 + 9 = 18 and the next
     * shows the last 2.
     */
    private void drawStoryText(Graphics g) {
        int textX = 4;
        int textY = 86;
        int bgHeight = 42;
        int rowHeight = 13;
        int charsPerLine = 9;
        int rectX = 1;
        int rectY = textY - rowHeight - 2;
        int rectWidth = 58;
        int rectHeight = rowHeight + 2;
        game.drawFrame(g, 0, textY, 128, bgHeight);
        g.setColor(7029560);
        g.fillRect(rectX + 1, rectY + 1, rectWidth, rectHeight);
        g.setColor(0);
        g.drawRoundRect(rectX, rectY, rectWidth + 1, rectHeight - 1, 2, 2);
        g.setColor(16777215);
        String nameText = "海公公 韦小宝 建宁公主小玄子 皇太后 书生嫖客陈近南 茅十八 小太监 小宫女 温家大哥温家二哥舍妃  冷宫后妃？？？ 御医  库管大人大内侍卫韦春花 ";

        // 读取角色名
        int nameOffset = textWidths[(textRow << 1) + 1] * 4;
        g.drawSubstring(nameText, nameOffset, 4, rectX + 3, rectY + 2, 20);
        g.setColor(0);
        
        // 绘制第一行故事文本
        int storyLength = textWidths[textRow << 1];
        textDrawn = 0;
        int charsToDraw = charsPerLine;
        if (storyLength - charInRow < charsPerLine) {
            charsToDraw = storyLength - charInRow;
        }
        textDrawn += charsToDraw;
        g.drawSubstring(storyText, textOffset, charsToDraw, textX + 2, textY + 10, 20);
        int nextOffset = textOffset + charsToDraw;
        int nextCharInRow = charInRow + charsToDraw;
        
        // 如果这一行没写完，绘制第二行
        if (storyLength == nextCharInRow) {
            return;
        }
        charsToDraw = charsPerLine;
        if (storyLength - nextCharInRow < charsPerLine) {
            charsToDraw = storyLength - nextCharInRow;
        }
        textDrawn += charsToDraw;
        g.drawSubstring(storyText, nextOffset, charsToDraw, textX + 2, textY + 10 + rowHeight, 20);
    }
    
    /**
     * Key -7 ends the story at once through performAction; key 5 (code 53) pages on. textOffset
     * keeps counting across rows because storyText holds all rows back to back, while charInRow
     * restarts at 0 on each new row; after the last row performAction runs.
     */
    private void handleStoryKey(int keyCode) {
        switch (keyCode) {
            case -7: // 离开
                player.performAction();
                break;
            case 53: // 下页
                textOffset += textDrawn;
                charInRow += textDrawn;               
                if (charInRow >= textWidths[textRow << 1]) {
                    charInRow = 0;
                    textRow++;
                    if (textRow >= rowCount) {
                        player.performAction();
                    }
                }
                break;
        }
    }    
    
    /**
     * A section runs records from scriptSectionStarts[i] up to, but not including, the next
     * section's start. The last section ends at scriptRecordCount. Calling this from opcode 12
     * replaces the running section, and nothing returns to the caller's section.
     */
    public void beginScriptSection(int scriptIndex) {
        scriptRunning = true;
        conditionHeld = false;      
        sectionStart = player.scriptSectionStarts[scriptIndex];
        scriptPc = sectionStart;
        if (scriptIndex == player.scriptSectionCount - 1) {
            sectionEnd = player.scriptRecordCount;
        } else {
            sectionEnd = player.scriptSectionStarts[scriptIndex + 1];
        }
        // The first record runs right away; the rest are reached through advanceScript.
        executeScriptOp(scriptPc);
    }
    
    /**
     * Steps to the next record. Instant opcodes call back into this method, so a run of them
     * executes as one nested chain until an opcode sets a waiting state. Past sectionEnd the range
     * is cleared and play returns to walking.
     */
    public void advanceScript() {
        if (!scriptRunning) {
            setState(0);
            System.out.println("end script");
            return;
        }
        ++scriptPc;      
        if (scriptPc >= sectionEnd) {
            scriptPc = sectionEnd = sectionStart = 0;          
            setState(0);
            scriptRunning = false;
            return;
        }   
        executeScriptOp(scriptPc);
    }
    
    /**
     * Each record is 6 bytes, the opcode and four parameters; the sixth byte is not read here.
     * Bytes are signed, so stored values above 127 read as negative.
     */
    public void executeScriptOp(int scriptPc) {
        byte op = player.scriptRecords[scriptPc * 6];
        byte p1 = player.scriptRecords[scriptPc * 6 + 1];
        byte p2 = player.scriptRecords[scriptPc * 6 + 2];
        byte p3 = player.scriptRecords[scriptPc * 6 + 3];
        byte p4 = player.scriptRecords[scriptPc * 6 + 4];
        switch (op) {
            // Scripted walk: p1 picks the walker, p2 the direction, and p3*2 is the delay in state
            // 21 before the next record.
            case 0:
                scriptWalker = p1;
                scriptDirection = p2;
                scriptDelay = p3 * 2;
                // With p1==1 the record turns the second character (actorFacing = p2); in state 21
                // it walks instead of the player.
                if (p1 == 1) {
                    player.actorFacing = p2;
                } 
                setState(21);
                break;
            case 1: 
                loadStory(p1);
                break;          
            case 2:
                startEncounter(p1);
                break;      
            // Map load: stepIndex restarts at 0 and state 22 loads level p1 one step per paint,
            // advancing the script when it is done.
            case 3: //加载地图转换场景
            	game.map.stepIndex=0;
                setState(22);
                game.map.currentLevel=p1;               
                break;
            case 4:
                // Opcode 4 shows the 3-character name at index currentLevel. currentLevel was set by the
                // last opcode 3, so opcode 4 relies on a map load having run first.
                showMessage(game.map.mapNames.substring(game.map.currentLevel * 3, game.map.currentLevel * 3+3));   
                break;                      
            // Only sound 0 plays; other p1 values just continue.
            case 5:
                switch (p1) {
                    case 0:
                    	this.game.soundPlayer.play();
                        break;
                }
                advanceScript();
                break;
            case 6: 
                // Position parameters are stored halved and doubled here, so p2 5 and p3 7 give 10
                // and 14.
                player.changeMap(p1, p2 * 2, p3 * 2);
                advanceScript();
                break;
            case 7: 
                centerCameraOnPlayer();
                advanceScript();
                break;
            case 8:
                centerCameraAt(p1, p2);
                advanceScript();
                break;
            // Waits in state 23; advanceFrame raises frameCount by 2 per tick there, so p1 6 lasts
            // 4 ticks.
            case 9:
                waitFrames = p1;
                setState(23);
                break;           
            case 10:
                player.moveDir = p1;
                advanceScript();
                break;
            case 11:
                // Shows the fixed pose tick 4 for a state 23 wait of 10.
                player.tick = 4;
                waitFrames = 10;
                setState(23);
                break;
            case 12:
                beginScriptSection(p1);
                break;
            case 13:
                // Opcode 13 is a conditional. When the comparison is false, scriptPc is bumped
                // once here and again in advanceScript, so the record right after the test is
                // skipped. When it is true, conditionHeld is set so that a later opcode 14 skips
                // the record that follows it. Together they form an if/else over single records.
                int currentValue = readScriptVar(p1);
                if (compareScriptVar(currentValue, p2, p3)) {
                    conditionHeld = true;
                } else {
                    this.scriptPc++;
                }
                advanceScript();
                break;
            case 14: 
                if (conditionHeld) {
                    conditionHeld = false;
                    this.scriptPc++;
                }
                advanceScript();
                break;
            case 15:
                // Passes its three parameters to markEventDone; opcode 26 calls it with the map
                // level first, then tile coordinates. Opcode 20 calls clearEventDone with the same
                // layout.
                player.markEventDone(p1, p2, p3);
                advanceScript();
                break;
            case 16: 
                // Custom fight with p1 as monster index and p2 to p4 as hp, attack and defense.
                startCustomBattle(p1, p2, p3, p4);
                break;
            case 17: 
                player.actorVisible = true;
                // Shows the second character at doubled coordinates, facing p3, on frame 0.
                player.actorX = p1 * 2;
                player.actorY = p2 * 2;
                player.actorFacing = p3;
                player.actorFrame = 0;
                advanceScript();
                break;
            case 18:
                player.actorVisible = false;
                advanceScript();
                break;
            case 19:
                // Shows story entry p1 as a pop-up message; the script continues when the message
                // expires in state 24.
                showMessage(readStoryText(p1));
                break;
            case 20: 
                player.clearEventDone(p1, p2, p3);
                advanceScript();
                break;
            // learnedSkills counts the skills learned so far. Each skill name takes 4 characters
            // in skillNames, so learnedSkills 2 shows characters 4 to 8. A count above 4 makes
            // substring throw.
            case 21:        
            	player.learnedSkills++;               
            	 int startIndex = (player.learnedSkills - 1) * 4;
            	 int endIndex = player.learnedSkills * 4;
                showMessage("悟得" + this.skillNames.substring(startIndex, endIndex));
                break;
            case 22:               
                // The script advances before game state 18 is requested, so records that complete
                // at once run first.
                advanceScript();
                game.setNextState(18);
                break;
            // Opcode 23 refills hp and mp.
            case 23:
                player.hp = player.maxHp;
                player.mp = player.maxMp;
                advanceScript();
                break;
            case 24:
                // Adds p2 to a counter; only types 3, 4 and 5 are writable and others are ignored.
                // Opcode 25 subtracts instead.
                addScriptVar(p1, p2);
                advanceScript();
                break;
            case 25:
                addScriptVar(p1, -p2);
                advanceScript();
                break;
            case 26:
                // Marks the tile in front of the player on the current map, in half coordinates:
                // direction 0 decrements x, 1 increments x, 2 increments y and 3 decrements y. For
                // example posX 10, posY 6 facing 1 marks (6, 3).
                int checkX = player.posX >> 1;
                int checkY = player.posY >> 1;               
                switch (player.moveDir) {
                    case 0: 
                        checkX--;
                        break;
                    case 1: 
                        checkX++;
                        break;
                    case 2: 
                        checkY++;
                        break;
                    case 3: 
                        checkY--;
                        break;
                }
                player.markEventDone(game.map.currentLevel, checkX, checkY);
                advanceScript();
                break;
        }
    }
    
    /**
     * Types 0 and 1 read equipment slots, 2 battleTier, and 3 to 5 the counters that opcodes 24
     * and 25 change; any other type reads 0.
     */
    private int readScriptVar(int varType) {
        int value = 0;    
        switch (varType) {
            case 1:
                value = player.equipSlots[1];
                break;
            case 0:
                value = player.equipSlots[0];
                break;
            case 2:
                value = player.battleTier();
                break;
            case 4:
                value = player.actionCount;
                break;
            case 3:
                value = player.moveCount;
                break;
            case 5:
                value = player.turnCount;
                break;
        }
        return value;
    }
    
    private void addScriptVar(int varType, int delta) {
        switch (varType) {
            case 3:
                player.moveCount += delta;
                break;
            case 4:
                player.actionCount += delta;
                break;
            case 5:
                player.turnCount += delta;
                break;
        }
    }
    
    /**
     * Operator 0 tests greater than, 1 equality and 2 less than; any other operator always passes.
     * For example value 3, operator 0 and target 2 give true.
     */
    private boolean compareScriptVar(int currentValue, int operator, int targetValue) {
        switch (operator) {
            case 0:
                if (currentValue > targetValue) {
                    return true;
                }
                return false;
            case 1: 
                if (currentValue == targetValue) {
                    return true;
                }
                return false;
            case 2:
                if (currentValue < targetValue) {
                    return true;
                }
                return false;
        }
        return true;
    }
    
    /**
     * State 24 keeps the message up while frameCount is below 4, then paint resumes the script or
     * returns to walking.
     */
    public void showMessage(String message) {
        this.messageText = message;
        setState(24);
    }
    
    /**
     * Sizes the box from the message length at 7 characters per line. A single short line is 17
     * pixels per character wide and 39 tall, so 5 characters give 85. Longer text uses width 91
     * and height (fullLines+3)*13: 10 characters give one full line plus 3, height 52, top 38,
     * text rows at 51 and 64.
     */
    public void drawMessage(Graphics g) {
        int charCount = messageText.length();
        int charsPerLine = 7;
        int remainingChars = charCount % charsPerLine;
        int fullLines = (charCount - remainingChars) / charsPerLine;
        int dialogWidth;
        int dialogHeight;
        int lineHeight = 13;
        if (fullLines == 0) {
            dialogWidth = remainingChars * 17;
            dialogHeight = 39;
        } else {
            dialogWidth = 91;
            dialogHeight = (fullLines + 3) * lineHeight;
        }
        game.drawFrame(g, (128 - dialogWidth) >> 1, (128 - dialogHeight) >> 1, dialogWidth,
                dialogHeight);
        g.setColor(0);       
        for (int i = 0; i < fullLines; i++) {
            g.drawSubstring(messageText, i * charsPerLine, charsPerLine, 64,
                    ((128 - dialogHeight) >> 1) + ((i + 1) * lineHeight), 17);
        }    
        if (remainingChars != 0) {
            g.drawSubstring(messageText, fullLines * charsPerLine, remainingChars, 64,
                    ((128 - dialogHeight) >> 1) + ((fullLines + 1) * lineHeight), 17);
        }
    }
}
