/*
 * Holds the hero's stats, items, equipment and the game's data tables for equipment, monsters, map
 * events and script records, which readMainData and readEvents fill from data streams. Each move
 * method steps a half-tile position and asks checkEventAt whether an unfinished event for the
 * current map sits on that tile. A found event is stored in the current-event fields and
 * dispatched by applyEvent; performAction and rewardFromMonster later read those same fields.
 * readEvents must run before reset or load, since both write eventDone. save and load copy fields
 * to and from SaveData under matching keys.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player {

    public GameMenu game;  // 游戏引用
    /**
     * Both reset and load hide the second actor; walkActor moves it one unit per call along
     * actorFacing.
     */
    public boolean actorVisible = false; 
    public int actorX;    // 第二角色X坐标
    public int actorY;    // 第二角色Y坐标
    public int actorFacing; // 第二角色面朝方向（移动方向）
    public int actorFrame;  // 第二角色动画帧（0-3）
    /**
     * Counts in half tiles: the tile is posX >> 1, so posX 5 lies in tile 2. Moves keep it within
     * 0 to mapWidth*2-1.
     */
    public int posX;         // 逻辑位置X（半格单位）
    public int posY;         // 逻辑位置Y
    public int moveDir;      // 当前移动方向
    /**
     * advanceTick cycles this through 0..3 on every move attempt, even when the step is blocked.
     */
    public int tick;   // 逻辑时钟（每4个单位重置）
    public int level;   
    public int maxHp;      
    public int hp;         
    public int maxMp;       
    public int mp;          
    public int attack; 
    public int defense; 
    public int gold;       
    public int exp;       
    /**
     * Indexed by equipment type, taken from slotTypes. Each entry is an index into the slot
     * tables, and 100 marks the slot empty. drawStatus shows any value outside 0..slotCount-1 as
     * unequipped.
     */
    public int[] equipSlots = {100, 100};  // 装备槽 [0]=武器, [1]=防具，100=未装备
    public int moveCount;
    public int actionCount;    
    public int turnCount;   
    /**
     * Counts parallel to itemNames and itemPrices, six entries. reset restores this same start of
     * one item 0 and one item 3.
     */
    public int[] itemCounts = {1, 0, 0, 1, 0, 0}; //前三个是草药等
    public int[] skillLevels = {0, 0, 0, 0};            // 各招式等级
    /**
     * Four entries, parallel to skillLevels.
     */
    public int[] skillCosts = {5, 10, 15, 20};          // 各招式内力消耗
    public int learnedSkills = 0;       
    public int battleCount = 0;        
    public SaveData saveData;   //数据
    /**
     * Eight two-character labels; label k starts at offset 2k, which the drawSubstring calls rely
     * on.
     */
    private String statLabels = "等级生命银两内力攻击防御武器铠甲";    // 属性名称
    
    // 怪物定义 
    public int monsterCount;           // 怪物数量
    /**
     * These monster arrays all have monsterCount entries and share one index, which
     * rewardFromMonster takes from currentEventParam.
     */
    public short[] monsterHps;       // 怪物生命
    public byte[] monsterAttacks;   // 怪物攻击
    public byte[] monsterDefenses;  // 怪物防御
    public byte[] spriteHeights;    // 精灵高度
    public byte[] spriteSpeeds;     // 精灵速度
    public byte[] goldBase;         // 基础金币掉落（战斗胜利时）
    public byte[] expBase;          // 基础经验掉落（战斗胜利时）
    public byte[] spriteFlags;      // 精灵标志
    public byte[] spriteAnchors;    // 精灵锚点
    
    // 装备定义
    public int slotCount;         // 装备槽数量
    /**
     * Parallel tables of slotCount entries: slotTypes picks the equipSlots row an entry fills, and
     * slotValues is the stat bonus it gives.
     */
    public byte[] slotTypes;     // 装备类型
    public byte[] slotSubtypes;  // 装备子类型
    public byte[] slotValues;    // 装备数值

    // 地图事件
    public int eventCount;        // 事件数量
    /**
     * Parallel arrays of eventCount entries. An event fires only when its id equals
     * Constants.currentLevel, so the id ties the event to one map.
     */
    public byte[] eventIds;      // 事件地图ID
    public byte[] eventXs;       // 事件X坐标
    public byte[] eventYs;       // 事件Y坐标
    public byte[] eventTypes;    // 事件类型
    public byte[] eventParams;   // 事件参数
    
    // 怪物图片和脚本数据
    public Image[] monsterImages; // 怪物图片数组
    public int scriptRecordCount; // 脚本记录数
    public int scriptSectionCount; // 脚本段数
    /**
     * Record numbers where each script section begins, read before the record bytes.
     */
    public short[] scriptSectionStarts; // 各脚本段的起始记录
    public byte[] scriptRecords; // 脚本记录，每条6字节
    
    // 当前事件 
    public int currentEventIndex;   // 当前事件索引
    public int currentEventType;    // 当前事件类型
    public int currentEventParam;   // 当前事件参数
    /**
     * Left set after rewardFromMonster so callers can read this battle's drop.
     */
    public int rolledGold;          // 本次战斗金币掉落
    public int rolledExp;           // 本次战斗经验掉落

    // 升级数值
    public int levelsGained;       // 升级数
    public int hpGain;            // 生命值增加
    public int mpGain;            // 内力增加
    public int attackGain;        // 攻击增加
    public int defenseGain;       // 防御增加
    
    /**
     * 0 means pending and 1 means done; checkEventAt skips done entries. readEvents allocates it
     * afresh, which clears every flag.
     */
    public byte[] eventDone;       // 事件完成状态数组
    /**
     * Six names, each padded to four characters, so item i starts at offset 4i.
     */
    public String itemNames = "药草  金创药 大还丹 定神丹 还神丹 灵芝  ";    // 物品名称
    public int[] itemPrices = {4, 8, 30, 15, 30, 60};      

    /**
     * The data tables stay null until readMainData and readEvents run.
     */
    public Player(GameMenu game) {
        this.game = game;
        this.saveData = new SaveData(); 
    }

    /**
     * Draws the status page. Rows are 14 pixels apart, and anchor 20 is the MIDP TOP|LEFT
     * combination. Values go in two columns: x=35 and x=89.
     */
    public void drawStatus(Graphics g) {
        game.drawFrame(g, 0, 0, 128, 128);   // 绘制外框
        int leftX = 5;                      // 左侧X坐标
        int labelWidth = 30;                // 标签宽度   
        // 30 + 64 - 10 = 84; with leftX added, the second value column sits at x = 89.
        int valueCol2 = labelWidth + 64 - 10;  // 第二列数值X坐标
        int topY = 5;                        // 顶部Y坐标
        
        g.setColor(0);  // 黑色字体
       
        g.drawSubstring(statLabels, 0, 2, leftX, topY, 20);   // 等级
        g.drawSubstring(statLabels, 2, 2, leftX, topY + 13 + 1, 20);  // 生命
        g.drawString("经验", leftX, topY + 26 + 2, 20);
        
        // For index 2..5 the x alternates between 5 and 59, and the y steps every two labels.
        // Index 2 lands at (5,47) and index 5 at (59,61), the same rows where gold/mp and
        // attack/defense values are drawn.
        for (int index = 2; index < 6; index++) {
            int x = index % 2 * 54 + leftX;   // 计算X坐标
            // 绘制银两(4)、内力(6)、攻击(8)、防御(10)
            g.drawSubstring(statLabels, index * 2, 2, x, ((index >> 1) + 2) * 14 + topY, 20);
        }
        
        // 绘制武器(12)、铠甲(14)
        for (int index = 6; index < 8; index++) {
            // Index 6 gives y = 92 and index 7 gives y = 106. These match optionY + slot*14 in the
            // equipment loop below.
            g.drawSubstring(statLabels, index * 2, 2, leftX, (index - 4) * 14 + 64, 20);
        }
        
        int rowY = topY;
        g.drawString(level + "", leftX + labelWidth, rowY, 20);   // 等级数值
        rowY += 14;
        g.drawString(hp + "/" + maxHp, leftX + labelWidth, rowY, 20);   // 生命/最大生命
        rowY += 14;
        // The shown target, level*10, is the same threshold levelUp tests.
        g.drawString(exp + "/" + level * 10, leftX + labelWidth, rowY, 20);  // 经验/升级需求
        rowY += 14;
        g.drawString(gold + "", leftX + labelWidth, rowY, 20);   // 金币数值
        
        // 第二列数值
        g.drawString(mp + "/" + maxMp, leftX + valueCol2, rowY, 20);   // 内力/最大内力
        rowY += 14;
        g.drawString(attack + "", leftX + labelWidth, rowY, 20);   // 攻击力
        g.drawString(defense + "", leftX + valueCol2, rowY, 20);   // 防御力
        rowY += 14;
        rowY += 14;

        int optionY = 92;    // 装备列表Y坐标
        int optionX = 40;    // 装备列表X坐标
        
        // 绘制装备
        for (int slot = 0; slot < 2; slot++) {
            // Equipment names are five characters wide, so entry 2 starts at offset 10.
            if (equipSlots[slot] >= 0 && equipSlots[slot] < slotCount) {
                // 绘制装备名称（每个名称5个字符）
                g.drawSubstring("木剑   铁剑   钢剑   精钢剑  青虹剑  倚天剑  布衣   皮甲   锁子甲  金丝甲  天蚕甲  软猬甲  铜剑   大刀   绝世好剑 七星剑  流星剑  小李飞刀 斩龙剑  伏魔剑  屠龙刀  硬皮甲  铁甲   青铜甲  古铜甲  玄铁甲  乌金甲  乾坤甲  青龙甲  斩龙甲  ",
                    equipSlots[slot] * 5, 5, leftX + optionX, optionY + slot * 14, 20);
            } else {
                g.drawString("未装备", leftX + optionX, optionY + slot * 14, 20);
            }
        }
        game.drawRightSoftKey(g, "返回", 0);   // 绘制返回软键
    }

    /**
     * Equips entry index into the slot of its type and adjusts the matching stat by the difference
     * in bonuses. It returns false, changing nothing, when index is out of range or not above the
     * entry already equipped in that slot.
     */
    public boolean tryEquip(int index) {
        if (index < 0) {
            return false;   // 索引小于0
        }
        if (index >= slotCount) {
            return false;   // 索引超过装备槽数量
        }
        byte slotType = slotTypes[index];  
        // 检查是否已装备同类型且等级更高的装备
        if (equipSlots[slotType] >= index && equipSlots[slotType] != 100) {
            return false;
        }
        byte slotValue = slotValues[index];  // 新装备数值
        byte oldValue;   // 旧装备数值
        if (equipSlots[slotType] == 100) {
            oldValue = 0;
        } else {
            // The replaced item's bonus is taken back out. With attack 25, an old bonus of 5 and a
            // new one of 12, attack becomes 32.
            oldValue = slotValues[equipSlots[slotType]];
        }
        // Only types 0 and 1 change a stat.
        switch (slotType) {
            case 0: // 武器
                attack = attack + slotValue - oldValue;   // 更新攻击力
                break;
            case 1:
                defense = defense + slotValue - oldValue;
                break;
            default:
                break;
        }
        equipSlots[slotType] = index;
        return true;
    }

    /**
     * Restores a new-game hero. Because it loops over eventCount into eventDone, readEvents must
     * have run first.
     */
    public void reset() {
        maxHp = 60;  
        hp = 60;      
        maxMp = 20;      
        mp = 20;         
        level = 1;      
        attack = 20;     
        defense = 5;     
        // 清空战斗脚本
        game.world.scriptRunning = false;
        actorVisible = false;
        
        gold = 10;        
        tick = 0;       
        battleCount = 0;   
        exp = 0;      
        moveCount = 0;       
        actionCount = 0;       
        turnCount = 0;   
        
        // 清空所有物品
        for (int i = 0; i < 6; ++i) {
            itemCounts[i] = 0;
        }

        // After zeroing every item, the hero starts with one of item 0 and one of item 3.
        itemCounts[0] = 1; 
        itemCounts[3] = 1;
        
        // 清空所有装备
        for (int i = 0; i < 2; ++i) {
            equipSlots[i] = 100;   // 未装备
            skillLevels[i] = 0;     // 等级清零
        }
        
        // Starts with one learned skill.
        learnedSkills = 1;   // 已学招式数
        
        // 重置所有事件完成状态
        for (int i = 0; i < eventCount; ++i) {
            eventDone[i] = 0;
        }
        
        game.world.scriptRunning = false; 
        game.world.centerCameraOnPlayer();        // 居中摄像机
    }

    /**
     * Reads, in this order: a byte count of equipment entries, one packed short each, a byte
     * monster count, a short plus eight bytes per monster, then the script block. Any exception
     * ends reading silently, leaving later tables unread or partly filled.
     */
    public void readMainData(DataInputStream stream) {
        try {
            slotCount = stream.readByte();
            slotTypes = new byte[slotCount];      
            slotSubtypes = new byte[slotCount];   
            slotValues = new byte[slotCount];       
            // 读取装备数据
            for (int i = 0; i < slotCount; ++i) {
                // Bits 12-15 hold the type, bits 7-11 the subtype and bits 0-6 the value. For
                // example, 0x1085 yields type 1, subtype 1 and value 5.
                short packed = stream.readShort();  // 读取打包的short
                slotTypes[i] = (byte)(packed >> 12);                  // 高4位：类型
                slotSubtypes[i] = (byte)(packed >> 7 & 31);          // 中5位：子类型
                slotValues[i] = (byte)(packed & 127);                 // 低7位：数值
            }
            monsterCount = stream.readByte();  //读怪物数
            monsterImages = new Image[monsterCount];			//图片
            monsterHps = new short[monsterCount];		//id
            monsterAttacks = new byte[monsterCount];				//列 
            monsterDefenses = new byte[monsterCount];			//行
            spriteHeights = new byte[monsterCount];		//高
            spriteSpeeds = new byte[monsterCount];		//速度
            goldBase = new byte[monsterCount];				//金币
            expBase = new byte[monsterCount];				//经验
            spriteAnchors = new byte[monsterCount];		//锚点
            spriteFlags = new byte[monsterCount];			//标志
            // 读取精灵和坐骑数据
            for (int i = 0; i < monsterCount; ++i) {
                // Monster i takes loader image i*4, so monster 2 uses image 8.
                monsterImages[i] = game.loader.getImage(i * 4);
                monsterHps[i] = stream.readShort();       // 生命
                monsterAttacks[i] = stream.readByte();     // 攻击
                monsterDefenses[i] = stream.readByte();    // 防御
                spriteHeights[i] = stream.readByte();      // 高度
                spriteSpeeds[i] = stream.readByte();       // 速度
                goldBase[i] = stream.readByte();        // 基础金币
                expBase[i] = stream.readByte();        // 基础经验
                spriteAnchors[i] = stream.readByte();       // 锚点
                spriteFlags[i] = stream.readByte();         // 标志
            }
            readScript(stream);   // 读取脚本数据
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the event tables for a map: an unsigned byte count (0 to 255), then five bytes per
     * event. eventDone starts all zero, so every event is pending again.
     */
    public void readEvents(DataInputStream stream) {
        eventXs = null;
        eventYs = null;
        eventTypes = null;
        eventParams = null;
        eventDone = null;
        try {
            eventCount = stream.readUnsignedByte();
            eventIds = new byte[eventCount];      
            eventXs = new byte[eventCount];        
            eventYs = new byte[eventCount];        
            eventTypes = new byte[eventCount];    
            eventParams = new byte[eventCount];   
            eventDone = new byte[eventCount];    
           // 读取事件数据
            for (int i = 0; i < eventCount; ++i) {
                eventIds[i] = stream.readByte();
                eventXs[i] = stream.readByte();       
                eventYs[i] = stream.readByte();        
                eventTypes[i] = stream.readByte();    
                eventParams[i] = stream.readByte();   
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads a short record count and a short section count, then the section starts, then the
     * record bytes.
     */
    public void readScript(DataInputStream stream) {
        try {
            scriptRecordCount = stream.readShort();
            scriptSectionCount = stream.readShort();
            scriptSectionStarts = new short[scriptSectionCount];
            // Each script record holds exactly 6 bytes, so the byte block is 6 × scriptRecordCount
            // long and follows all the shorts in the stream.
            scriptRecords = new byte[6 * scriptRecordCount];
            // 读取short数据
            for (int i = 0; i < scriptSectionCount; ++i) {
                scriptSectionStarts[i] = stream.readShort();
            }
            // 读取byte数据
            for (int i = 0; i < scriptRecordCount * 6; ++i) {
                scriptRecords[i] = stream.readByte();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks for the first event in table order that is on the player's current tile, still pending
     * and belongs to Constants.currentLevel. If one is found, the method copies its index, type
     * and param into the current-event fields and returns true.
     */
    public boolean checkEventAt() {
        int tileX = posX >> 1;   // 转换为整格坐标
        int tileY = posY >> 1;  
        for (int i = 0; i < eventCount; ++i) {
            if (eventXs[i] == tileX && eventYs[i] == tileY && eventDone[i] == 0) {
                byte eventId = eventIds[i];
                if (eventId == Constants.currentLevel) {
                    currentEventIndex = i;
                    currentEventType = eventTypes[i];
                    currentEventParam = eventParams[i];
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the stored event. Types 2 and 5 are marked done here, and performAction marks types 0
     * and 1. This method leaves types 3 and 4 unmarked, so they fire again on each step onto their
     * tile.
     */
    public void applyEvent() {
        switch (currentEventType) {
            case 0:
                game.world.loadStory(currentEventParam);   // 剧情事件
                break;
            case 1:
                game.world.startEncounter(currentEventParam);  // 遭遇事件
                break;
            case 2:
                // Either message is shown, and the flag below is set after both branches, so the
                // pickup is consumed even when it is refused.
                if (tryEquip(currentEventParam)) {
                    // 装备成功
                    game.world.showMessage(
                        new StringBuffer().append("得到")
                        .append("木剑   铁剑   钢剑   精钢剑  青虹剑  倚天剑  布衣   皮甲   锁子甲  金丝甲  天蚕甲  软猬甲  铜剑   大刀   绝世好剑 七星剑  流星剑  小李飞刀 斩龙剑  伏魔剑  屠龙刀  硬皮甲  铁甲   青铜甲  古铜甲  玄铁甲  乌金甲  乾坤甲  青龙甲  斩龙甲  "
                        .substring(currentEventParam * 5, currentEventParam * 5 + 5)).toString());
                } else {
                    // 已有更好的装备
                    game.world.showMessage(
                       new StringBuffer().append("得到")
                        .append("木剑   铁剑   钢剑   精钢剑  青虹剑  倚天剑  布衣   皮甲   锁子甲  金丝甲  天蚕甲  软猬甲  铜剑   大刀   绝世好剑 七星剑  流星剑  小李飞刀 斩龙剑  伏魔剑  屠龙刀  硬皮甲  铁甲   青铜甲  古铜甲  玄铁甲  乌金甲  乾坤甲  青龙甲  斩龙甲  "
                        .substring(currentEventParam * 5, currentEventParam * 5 + 5)).append("无用,已丢弃。").toString());
                }
                eventDone[currentEventIndex] = 1;  
                break;
            case 3: 
                game.world.enterPlace();
                break;
            case 4:
                game.world.beginScriptSection(currentEventParam);  
                break;
            case 5: 
                // currentEventParam is a signed byte, so one pickup adds at most 127.
                gold += currentEventParam;   // 给予金币
                game.world.showMessage(
                    new StringBuffer().append("得到").append(currentEventParam).append(" 两银子").toString());
                eventDone[currentEventIndex] = 1;
                break;
        }
    }

    /**
     * While a script runs, this only advances it and leaves event flags alone. Otherwise it closes
     * the story or encounter event recorded by the last checkEventAt.
     */
    public void performAction() {
        if (game.world.scriptRunning) {
            game.world.advanceScript();  // 推进脚本
            return;
        }
        switch (currentEventType) {
            case 0:
                game.world.setState(0); 
                eventDone[currentEventIndex] = 1;
                break;
            case 1:
                eventDone[currentEventIndex] = 1;
                this.game.soundPlayer.play();  // 播放音乐
                break;
        }
    }

    // 移动
    public void moveLeft() {
        moveDir = 0;      // 左
        advanceTick();   
        if (posX > 0) {
            posX -= 1;      
            if (checkEventAt()) {
                applyEvent();   // 触发事件
                // Stepping back happens after applyEvent, so the event sees the position on the
                // event tile.
                posX += 1;      // 弹回原位
            } else if (!game.map.isWalkable(posX >> 1, posY >> 1)) {
                posX += 1;     // 弹回原位
            }
        }
    }

    public void moveRight() {
        moveDir = 1; 
        advanceTick();   
        // The largest position is mapWidth*2-1: with a width of 10 that is 19, which is tile 9.
        if (posX < game.map.mapWidth * 2 - 1) {
            posX += 1;      
            if (checkEventAt()) {
                applyEvent();   // 触发事件
                posX -= 1; 
            } else if (!game.map.isWalkable(posX >> 1, posY >> 1)) {
                posX -= 1;      
            }
        }
    }
    
 
    /**
     * actorFrame cycles 0..3. Facing uses the same codes as moveDir: 0 left, 1 right, 2 down, 3
     * up.
     */
    public void walkActor() {
        actorFrame += 1; 
        actorFrame %= 4;  
        // 根据面朝方向移动第二角色
        switch (actorFacing) {
            case 0:
                actorX--;  
                break;
            case 1:
                actorX++; 
                break;
            case 2:
                actorY++;   
                break;
            case 3:
                actorY--;  
                break;
        }
    }

    // 向下移动
    public void moveDown() {
        moveDir = 2;    
        advanceTick();
        if (posY < game.map.mapHeight * 2 - 1) {
            posY += 1;      
            if (checkEventAt()) {
                applyEvent();   
                posY -= 1;     
            } else if (!game.map.isWalkable(posX >> 1, posY >> 1)) {
                posY -= 1;     
            }
        }
    }

    // 向上移动
    public void moveUp() {
        moveDir = 3;     
        advanceTick();  
        if (posY > 0) {
            posY -= 1;     
            if (checkEventAt()) {
                applyEvent();   
                posY += 1;     
            } else if (!game.map.isWalkable(posX >> 1, posY >> 1)) {
                posY += 1;      
            }
        }
    }


    public void advanceTick() {
        tick += 1;      
        tick %= 4;      
    }

   
    /**
     * Isometric x: (tileX - tileY)*8 plus (mapWidth*2-1)*8, and the -8 and +8 cancel. With
     * mapWidth 10, tile (3,1) gives 16 + 152 = 168.
     */
    public int screenX(int tileX, int tileY) {
        // 计算X坐标
        return (tileX - tileY) * 16 / 2 + (game.map.mapWidth * 2 - 1) * 16 / 2 - 8 + 8;
    }

   
    /**
     * Isometric y is (tileX + tileY)*4 - 22, so tile (3,1) gives 16 - 22 = -6.
     */
    public int screenY(int tileX, int tileY) {
        return (tileX + tileY) * 8 / 2 - 26 + 4;
    }
    
    /**
     * Uses currentEventParam as the monster index, so it must follow an encounter event. The base
     * drop is spread by GameMenu.randomInt between base-1 and base+5 for gold and base-1 and
     * base+2 for exp. battleCount grows here, and battleTier reads it.
     */
    public void rewardFromMonster() {
        int multiplier = 1;
        // 计算经验掉落

        rolledExp = expBase[currentEventParam];
        rolledExp = GameMenu.randomInt(rolledExp - 1, rolledExp + 2) * multiplier;
        rolledGold = goldBase[currentEventParam];
        rolledGold = GameMenu.randomInt(rolledGold - 1, rolledGold + 5) * multiplier;
        gold += rolledGold;
        exp += rolledExp;
        battleCount += 1;
        game.soundPlayer.play();
    }

    /**
     * All levels are measured against the current level's threshold. For example, level 2 with exp
     * 47 has a threshold of 20, leaving remainder 7 and two levels gained, so the result is level
     * 4 with exp 7. One roll per stat is multiplied by the levels gained, and hp and mp refill to
     * the new maxima.
     */
    public boolean levelUp() {
        if (exp < level * 10) {
            return false;  
        }
        int remainder = exp % (level * 10);
        levelsGained = (exp - remainder) / (level * 10);
        exp = remainder;
        level += levelsGained;
        
        // 属性增长
        hpGain = GameMenu.randomInt(8, 12) * levelsGained;
        mpGain = GameMenu.randomInt(3, 6) * levelsGained;
        attackGain = GameMenu.randomInt(1, 3) * levelsGained;
        defenseGain = GameMenu.randomInt(1, 3) * levelsGained;
        
        // 应用属性增长
        maxHp += hpGain;
        hp = maxHp;      
        maxMp += mpGain;
        mp = maxMp;      
        attack += attackGain;
        defense += defenseGain;
        return true;
    }

    /**
     * itemIndex must be 0..5. A zero count does nothing, and restores are capped at maxHp or
     * maxMp.
     */
    public void useItem(int itemIndex) {
        if (itemCounts[itemIndex] <= 0) {
            return;   
        }
        itemCounts[itemIndex] -= 1;  
        switch (itemIndex) {
            case 0: // 药草，恢复40生命
                hp += 40;
                if (hp > maxHp) {
                    hp = maxHp;
                }
                break;
            case 1: 
                hp += 90;
                if (hp > maxHp) {
                    hp = maxHp;
                }
                break;
            case 2:  
                hp = maxHp;
                break;
            case 3: 
                mp += 30;
                if (mp > maxMp) {
                    mp = maxMp;
                }
                break;
            case 4: 
                mp += 80;
                if (mp > maxMp) {
                    mp = maxMp;
                }
                break;
            case 5:  
                mp = maxMp;
                break;
        }
    }

    /**
     * The map loads before the position is set, and the camera is centred last so it uses the new
     * position.
     */
    public void changeMap(int mapId, int x, int y) {
        game.map.loadMap(mapId);
        posX = x;
        posY = y;
        game.world.centerCameraOnPlayer();
    }
    //保存
    public void save() {
        // Each field goes under a fixed key that load reads back. The array lengths written come
        // from saveData.getCount, not from the arrays themselves.
        saveData.writeByte((byte)1, 268500992);        // 存储标志
        saveData.writeByte((byte)posX, 268500993);      // X坐标
        saveData.writeByte((byte)posY, 268500994);     // Y坐标
        saveData.writeByte((byte)moveDir, 268500995);  // 移动方向
        saveData.writeByte((byte)level, 268500996);       // 等级
        saveData.writeField(maxHp, 536936453, 0);    // 最大生命
        saveData.writeField(hp, 536936455, 0);          // 当前生命
        saveData.writeField(maxMp, 536936457, 0);      // 最大内力
        saveData.writeField(mp, 536936459, 0);            // 当前内力
        saveData.writeField(attack, 536936461, 0);    // 攻击力
        saveData.writeField(defense, 536936463, 0);   // 防御力
        saveData.writeField(gold, 536936465, 0);         // 金币
        saveData.writeField(exp, 536936467, 0);          // 经验
        
        // 保存装备
        int equipCount = saveData.getCount(268566549);
        for (int i = 0; i < equipCount; ++i) {
            saveData.writeField(equipSlots[i], 268566549, i);
        }
        
        // 保存物品
        int itemCount = saveData.getCount(268828695);
        for (int i = 0; i < itemCount; ++i) {
            saveData.writeField(itemCounts[i], 268828695, i);
        }
        
        // 保存装备等级
        int skillLevelCount = saveData.getCount(537133085);
        for (int i = 0; i < skillLevelCount; ++i) {
            saveData.writeField(skillLevels[i], 537133085, i);
        }
        
        // 保存事件完成状态
        int eventDoneCount = saveData.getCount(278003749);
        for (int i = 0; i < eventDoneCount; ++i) {
            saveData.writeField(eventDone[i], 278003749, i);
        }
        
        // 保存剧情阶段等信息
        saveData.writeByte((byte)learnedSkills, 268501175);
        saveData.writeByte((byte)Constants.currentLevel, 268501176);
        saveData.writeByte((byte)battleCount, 268501177);
        saveData.writeByte((byte)moveCount, 268501178);
        saveData.writeByte((byte)actionCount, 268501179);
        saveData.writeByte((byte)turnCount, 268501180);
        
        // Nothing is persisted until this final call.
        saveData.save();   // 写入存储
    }

    //读取
    public void load() {
        // 读取基本属性
        posX = saveData.getByte(268500993);      
        posY = saveData.getByte(268500994);     
        moveDir = saveData.getByte(268500995);   
        level = saveData.getByte(268500996);   
        maxHp = saveData.readField(536936453, 0);    
        hp = saveData.readField(536936455, 0);        
        maxMp = saveData.readField(536936457, 0);     
        mp = saveData.readField(536936459, 0);         
        attack = saveData.readField(536936461, 0);    
        defense = saveData.readField(536936463, 0);  
        gold = saveData.readField(536936465, 0);         
        exp = saveData.readField(536936467, 0);          
        
        // 读取装备
        int equipCount = saveData.getCount(268566549);
        for (int i = 0; i < equipCount; ++i) {
            equipSlots[i] = saveData.readField(268566549, i);
        }
        
        // 读取物品
        int itemCount = saveData.getCount(268828695);
        for (int i = 0; i < itemCount; ++i) {
            itemCounts[i] = saveData.readField(268828695, i);
        }
        
        // 读取装备等级
        int skillLevelCount = saveData.getCount(537133085);
        for (int i = 0; i < skillLevelCount; ++i) {
            skillLevels[i] = saveData.readField(537133085, i);
        }
        
        // 读取事件完成状态
        int eventDoneCount = saveData.getCount(278003749);
        for (int i = 0; i < eventDoneCount; ++i) {
            eventDone[i] = (byte)saveData.readField(278003749, i);
        }
        
        // 读取其他信息
        learnedSkills = saveData.getByte(268501175);        
        Constants.currentLevel = saveData.getByte(268501176); 
        battleCount = saveData.getByte(268501177);      
        moveCount = saveData.getByte(268501178);       
        actionCount = saveData.getByte(268501179);    
        turnCount = saveData.getByte(268501180);  
        
        game.map.stepIndex = 0;
        game.world.scriptRunning = false;          // 脚本未运行
        game.world.setState(22);
        
        changeMap(Constants.currentLevel, posX, posY);  // 切换到存档地图
        game.soundPlayer.play();                        // 播放音乐
        actorVisible = false;      // 隐藏第二角色
    }

    /**
     * Buckets battleCount at 20, 30, 45 and 60; for example, 35 battles gives tier 2.
     */
    public int battleTier() {
        if (battleCount < 20) return 0;
        if (battleCount < 30) return 1;
        if (battleCount < 45) return 2;
        if (battleCount < 60) return 3;
        return 4;
    }

    /**
     * Unlike checkEventAt, this marks every matching entry, not just the first. x and y are tile
     * coordinates.
     */
    public void markEventDone(int eventId, int x, int y) {
        for (int i = 0; i < eventCount; ++i) {
            if (eventXs[i] == x && eventYs[i] == y && eventIds[i] == eventId) {
                eventDone[i] = 1;   // 标记为完成
            }
        }
    }

    /**
     * Resets matching entries to pending, so checkEventAt can fire them again.
     */
    public void clearEventDone(int eventId, int x, int y) {
        for (int i = 0; i < eventCount; ++i) {
            if (eventXs[i] == x && eventYs[i] == y && eventIds[i] == eventId) {
                eventDone[i] = 0;   // 重置为未完成
            }
        }
    }
}
