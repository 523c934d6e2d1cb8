// Writes the game's data archives src/main/resources/rN.xdf: blank placeholder art (one flat colour per
// file), placeholder sprite data with the counts the code indexes, and the smallest data files the code
// reads. Run from the project's root: java tools/MakeData.java
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class MakeData {
    static final Map<Integer, Map<String, byte[]>> archives = new TreeMap<>();

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    static void put(int archive, String name, byte[] data) {
        archives.computeIfAbsent(archive, k -> new LinkedHashMap<>()).put(name, data);
    }

    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        body.write(out);
        out.flush();
        return buffer.toByteArray();
    }

    // A flat PNG whose colour comes from its name, so each file shows where it is drawn.
    static byte[] png(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = (name.hashCode() * 0x9E3779B1) >>> 8 | 0x404040;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ImageIO.write(image, "png", buffer);
        return buffer.toByteArray();
    }

    // A sprite sheet (SpriteSheet.parse): one module covering the whole width x height image, `frames`
    // frames that each draw it centred on the origin's x and standing on it, with `rects` collision rects
    // and `points` points, and `sequences` one-step sequences (sequence i shows frame i mod frames).
    static byte[] sprite(int width, int height, int frames, int sequences, int rects, int points) throws IOException {
        return sprite(width, height, frames, sequences, rects, points, new int[0][]);
    }

    // The same with longer sequences: pairs {sequence, steps}.
    static byte[] sprite(int width, int height, int frames, int sequences, int rects, int points, int[][] longer) throws IOException {
        return bytes(out -> {
            out.writeInt(0x53505258);
            out.writeByte(33);
            out.writeByte(1);
            out.writeInt(1);
            writeInts(out, 0, 0, width, height);
            out.writeInt(frames);
            for (int f = 0; f < frames; f++) {
                writeInts(out, 1, rects, points, -height, 0, -width / 2, width - width / 2);
                writeInts(out, 0, -width / 2, -height, 0);
                for (int r = 0; r < rects; r++) {
                    writeInts(out, -width / 2, -height, width, height);
                }
                for (int p = 0; p < points; p++) {
                    writeInts(out, 0, -height / 2);
                }
            }
            out.writeInt(sequences);
            for (int s = 0; s < sequences; s++) {
                int steps = 1;
                for (int[] l : longer) {
                    steps = l[0] == s ? l[1] : steps;
                }
                out.writeInt(steps);
                out.writeByte(0);
                out.writeInt(0);
                for (int i = 0; i < steps; i++) {
                    out.writeInt(s % frames);
                }
            }
        });
    }

    // A sprite sheet of one image whose frames have the given rects (x, y, w, h; the last one
    // repeats up to 4 rects) and 4 points at the origin, and 128 sequences that each show frame 0
    // (or, cycling, frame s mod frames) for the given number of steps.
    static byte[] shapedSprite(int width, int height, int steps, int[][][] frames) throws IOException {
        return shapedSprite(width, height, steps, frames, new int[] {0, 0}, false);
    }

    // The same with point 0 (where an NPC puts the hero it talks to) at the given offset.
    static byte[] shapedSprite(int width, int height, int steps, int[][][] frames, int[] point0, boolean cycling) throws IOException {
        return shapedSprite(width, height, steps, frames, point0, cycling, -height);
    }

    // The same with the frames' top field at `top` (the image is drawn standing on the origin still).
    static byte[] shapedSprite(int width, int height, int steps, int[][][] frames, int[] point0, boolean cycling, int top) throws IOException {
        return bytes(out -> {
            out.writeInt(0x53505258);
            out.writeByte(33);
            out.writeByte(1);
            out.writeInt(1);
            writeInts(out, 0, 0, width, height);
            out.writeInt(frames.length);
            for (int[][] rects : frames) {
                writeInts(out, 1, 4, 4, top, 0, -width / 2, width - width / 2);
                writeInts(out, 0, -width / 2, -height, 0);
                for (int r = 0; r < 4; r++) {
                    writeInts(out, rects[Math.min(r, rects.length - 1)]);
                }
                writeInts(out, point0);
                for (int p = 1; p < 4; p++) {
                    writeInts(out, 0, 0);
                }
            }
            out.writeInt(128);
            for (int s = 0; s < 128; s++) {
                writeInts(out, steps);
                out.writeByte(0);
                writeInts(out, 0);
                for (int i = 0; i < steps; i++) {
                    writeInts(out, cycling ? s % frames.length : 0);
                }
            }
        });
    }

    static void writeInts(DataOutputStream out, int... values) throws IOException {
        for (int v : values) {
            out.writeInt(v);
        }
    }

    static void writeShorts(DataOutputStream out, int... values) throws IOException {
        for (int v : values) {
            out.writeShort(v);
        }
    }

    // name.png and name.sprite with the placeholder counts, which cover every index the code uses
    // (the largest: doorHint sequence 61 and frame 88, hero sequence 41, tongJi frame 44).
    static void art(int archive, String name, int width, int height) throws IOException {
        put(archive, name + ".png", png(name, width, height));
        put(archive, name + ".sprite", sprite(width, height, 128, 128, 4, 4));
    }

    // A PNG cut into rows x cols equal cells (TileSheet.fromCellCount).
    static void strip(int archive, String name, int rows, int cols, int cellWidth, int cellHeight) throws IOException {
        put(archive, name, png(name, cols * cellWidth, rows * cellHeight));
    }

    static void image(int archive, String name, int width, int height) throws IOException {
        put(archive, name, png(name, width, height));
    }

    // The smallest valid MIDI file: one track holding one short note.
    static byte[] midi() {
        return new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12,
            0, (byte) 0x90, 60, 64, 96, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0
        };
    }

    // Archive layout (ResourceArchive): UTF "XDF", int 256, int count, int 0, count x {int name hash,
    // int size, int offset, byte type}, then the entries in table order, all stored raw (type 0).
    static void writeArchive(int number, Map<String, byte[]> entries) throws IOException {
        byte[] data = bytes(out -> {
            out.writeUTF("XDF");
            out.writeInt(256);
            out.writeInt(entries.size());
            out.writeInt(0);
            int offset = 17 + 13 * entries.size();
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.writeInt(e.getKey().hashCode());
                out.writeInt(e.getValue().length);
                out.writeInt(offset);
                out.writeByte(0);
                offset += e.getValue().length;
            }
            for (byte[] b : entries.values()) {
                out.write(b);
            }
        });
        try (FileOutputStream file = new FileOutputStream("src/main/resources/r" + number + ".xdf")) {
            file.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        boot();
        menus();
        music();
        world();
        actors();
        hud();
        bag();
        texts();
        levels();
        for (Map.Entry<Integer, Map<String, byte[]>> a : archives.entrySet()) {
            writeArchive(a.getKey(), a.getValue());
        }
    }

    // /r0: the boot logos.
    static void boot() throws IOException {
        image(0, "logo1.png", 120, 60);
        image(0, "logo2.png", 120, 60);
        art(0, "gf", 120, 60);
    }

    // /r1 and /r2: menus, options, the title scene and the world map; /r3 the clouds.
    static void menus() throws IOException {
        for (String name : new String[] {"button", "smallArrow", "bigArrow"}) {
            art(1, name, 24, 24);
        }
        for (String name : new String[] {"sound.png", "openSound.png", "openSoundGood.png", "help.png",
                "about.png", "option.png", "upArrow.png", "zhishi.png", "zzbt.png"}) {
            image(1, name, 64, 24);
        }
        image(1, "juQingTu.png", 200, 120);
        image(1, "cover.png", 240, 200);
        image(1, "gameLogo.png", 160, 60);
        strip(1, "optionText.png", 2, 1, 80, 16);
        strip(1, "mainMenu.png", 7, 1, 80, 16);
        strip(1, "nums.png", 1, 13, 8, 10);
        strip(1, "wanChengDuNums.png", 1, 11, 8, 10);
        for (String name : new String[] {"optionSymbol", "taskInfo", "tongJiInfo", "wanChengDu", "menuItemBorder",
                "stageName", "friend", "donkey", "car", "zengZhi"}) {
            art(1, name, 24, 24);
        }
        art(1, "board", 168, 230);
        for (String name : new String[] {"stage1", "market1", "stage2", "market2", "stage3", "backFrame"}) {
            art(2, name, 48, 40);
        }
        for (int i = 1; i <= 3; i++) {
            image(3, "cloud_" + i + ".png", 64, 16);
        }
    }

    // /r4: the music, bgm<slot>.mid (SoundManager).
    static void music() {
        for (int slot = 0; slot <= 8; slot++) {
            put(4, "bgm" + slot + ".mid", midi());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // /r5 global data: configure.cfg (GameScreen.loadConfig) and player.typ (Hero.loadLevelData).

    // The item catalogue (ItemRegistry.loadDefinitions, LevelInfo records): name, typeId (2 potions,
    // 3 halo/invincible, 4 donkey and coins, 5 keys, 6 maps, 7 suits, 8 the friend each boss level
    // frees: the defeat walk (ActionPlayer.queueIdleWait) animates the level's type-8 item), effect
    // value (values[0]; a map's stage), price (values[1]). The p-sprite set (subtype) and the propDsc
    // frame (values[2]) are the row number.
    static final Object[][] ITEMS = {
        {"hp1", 2, 4, 100}, {"hp2", 2, 8, 200}, {"hp4", 2, 16, 400}, {"tianShiHuan", 3, 1, 500},
        {"wuDi", 3, 300, 800}, {"lv", 4, 1, 800}, {"tongBi", 4, 1, 1}, {"yinBi", 4, 100, 100},
        {"jinBi", 4, 10000, 10000}, {"key0", 5, 0, 300}, {"key1", 5, 1, 300}, {"key2", 5, 2, 300},
        {"key3", 5, 3, 300}, {"keyJiangLi", 5, 4, 300}, {"keyWanNeng", 5, 5, 300}, {"map2", 6, 2, 300},
        {"map3", 6, 3, 300}, {"qingSeXie", 7, 1, 1000}, {"fenSeXie", 7, 2, 1000}, {"huangSeXie", 7, 3, 1000},
        {"tuZiZhuang", 7, 4, 1000}, {"rabbit", 8, 1, 500}, {"pig", 8, 1, 500}, {"dog", 8, 1, 500},
    };

    // Drop tables (ItemRegistry.loadDefinitions, WeightedTable): id, then item name and weight (%)
    // pairs. Table 1 is the enemies' loot (Enemy linkId), table 2 the treasure boxes' and bosses'.
    static final Object[][] DROPS = {
        {1, "tongBi", 70, "yinBi", 25, "jinBi", 5},
        {2, "hp1", 60, "hp2", 30, "hp4", 10},
    };

    // Enemy types (GameData.load 4th section, EnemyType): name (its hash is the key Enemy records
    // name; the EnemyType literals, leading spaces included), kind (1 walker, 2 patrol-and-charge,
    // 3 jumper, 4 flyer; Enemy.spawnDeathEffects has effects for kind 1 only for daoCaoRen and huLuoBo),
    // sprite code (odd, so png and sprite share the number: /r7 emyN). The elite (JL) forms share
    // their base form's kind and sprite.
    static final Object[][] ENEMIES = {
        {"daoCaoRen", 1, 1}, {"huLuoBo", 1, 3}, {"tieTongYa", 2, 5}, {"huoJi", 3, 7}, {"wuYa", 4, 9},
        {"daoCaoRenJL", 1, 1}, {" huLuoBoJL", 1, 3}, {"tieTongYaJL", 2, 5}, {" huoJiJL", 3, 7}, {" wuYaJL", 4, 9},
    };

    static void world() throws IOException {
        put(5, "configure.cfg", bytes(out -> {
            // Actor2 statics: gravity step, reduction while UP is held, maximum fall speed, decay.
            out.write(new byte[] {2, 1, 10, 1});
            // GameData.load: boss 1 (MapEntry), boss 2 (LevelHeader), boss 3 (StageInfo), enemies.
            // After the sequences, stored +1 where a frame: boss 1: trim frame, hit frame A, push,
            // damage, hit frame B, push, damage, enrage at 50 % hp; boss 2: trim frame, attack frame,
            // push, damage, stomp frame, stomp damage, bounce speed, unused, rock push, rock damage,
            // enrage %; boss 3: trim frame, walk hit frame, damage, push, charge hit frame, push,
            // damage, enrage %.
            out.writeShort(1);
            bossTable(out, 1, 1, 6, new int[] {1, 2, 6, 2, 3, 6, 2, 50});
            out.writeShort(1);
            bossTable(out, 2, 2, 18, new int[] {1, 2, 6, 2, 3, 1, -8, 0, 4, 1, 50});
            out.writeShort(1);
            bossTable(out, 3, 3, 13, new int[] {1, 2, 2, 6, 3, 6, 2, 50});
            out.writeShort(ENEMIES.length);
            for (Object[] e : ENEMIES) {
                // key, kind, sprite code, trim frame (+1), 9 sequences (+1; Enemy.setFrameA, the
                // charger's, indexes 0 to 8), target rect frame (+1), push x, trigger rect frame (+1),
                // push y.
                out.writeInt(((String) e[0]).hashCode());
                writeShorts(out, (Integer) e[1], (Integer) e[2], 1, 9, 1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 4, 1, -4);
            }
            // ItemRegistry.loadDefinitions: the catalogue, then the drop tables.
            out.writeShort(ITEMS.length);
            for (int i = 0; i < ITEMS.length; i++) {
                Object[] item = ITEMS[i];
                out.writeInt(((String) item[0]).hashCode());
                // key, type, p-sprite set, no target cell (+1), 4 values, max stack 9, enabled,
                // name and description shown in the shop and the bag.
                writeShorts(out, (Integer) item[1], i + 1, 0, 0, 4);
                writeInts(out, (Integer) item[2], (Integer) item[3], i, (Integer) item[2]);
                out.writeShort(9);
                out.writeBoolean(true);
                out.writeUTF((String) item[0]);
                out.writeUTF("An item.");
            }
            out.writeShort(DROPS.length);
            for (Object[] table : DROPS) {
                out.writeInt((Integer) table[0]);
                out.writeShort((table.length - 1) / 2);
                for (int i = 1; i < table.length; i += 2) {
                    out.writeInt(((String) table[i]).hashCode());
                    out.writeShort((Integer) table[i + 1]);
                }
            }
        }));
        // Hero.loadLevelData: 4 collision frames (+1), size 16x32, run/walk/crawl/climb/jump speeds,
        // gravity damping and charge step as decimal strings, and the rest (max hp 12 = 3 hearts).
        put(5, "player.typ", bytes(out -> {
            writeShorts(out, 1, 1, 1, 1, 16, 32, 6, 4, 2, 3, 4, 14);
            out.writeUTF("1.0");
            out.writeShort(4);
            out.writeUTF("0.5");
            writeShorts(out, 8, 0, 10, 5, 60, 1, 1, 6, 1, 1, 10, 12);
        }));
    }

    // One boss table (MapEntry, LevelHeader and StageInfo share this shape): short id, short boss
    // sprite id, short n and n sequence numbers (+1), then the record's remaining shorts.
    static void bossTable(DataOutputStream out, int id, int spriteId, int sequences, int[] rest) throws IOException {
        writeShorts(out, id, spriteId, sequences);
        for (int s = 1; s <= sequences; s++) {
            out.writeShort(s);
        }
        writeShorts(out, rest);
    }

    // /r6 hero suits, /r7 enemies, /r8 bosses, /r9 map objects, /r10 effects, /r11 coins and items.
    static void actors() throws IOException {
        // The hero's suits: the sequences whose steps Hero waits for are long enough to reach them
        // (mode 4, sequence 7: step 1; mode 60 after a hit or climbing down, sequence 9: step 1;
        // mode 44, climbing down from a ladder's top, sequence 27: step 7).
        for (int i = 1; i <= 4; i++) {
            put(6, "player" + i + ".png", png("player" + i, 16, 32));
            put(6, "player" + i + ".sprite", sprite(16, 32, 128, 128, 4, 4, new int[][] {{7, 2}, {9, 2}, {27, 8}}));
        }
        for (int i = 1; i <= 11; i++) {
            art(7, "emy" + i, 16, 16);
        }
        for (int i = 1; i <= 3; i++) {
            art(8, "boss" + i, 32, 32);
        }
        art(9, "t1", 16, 16);
        // t2, the doors (39, 41) and NPCs (33): frame 0, which every sequence shows, is the 48x32
        // reach where the hero can use them (TimedAction area and tracker, Portal region); frame 1,
        // the start index of their records, the 16x32 solid body. t3, the ladders (36): a 16x96
        // ladder whose rect 1, the zone where down climbs down, is its top cell.
        put(9, "t2.png", png("t2", 16, 32));
        put(9, "t2.sprite", shapedSprite(16, 32, 1, new int[][][] {
            {{-24, -32, 48, 32}}, {{-8, -32, 16, 32}}}));
        put(9, "t3.png", png("t3", 16, 96));
        put(9, "t3.sprite", shapedSprite(16, 96, 1, new int[][][] {{{-8, -96, 16, 96}, {-8, -96, 16, 16}}}));
        // t4, the cannons (32): 16x16, its firing animation 6 steps long (it launches the hero on
        // step 3).
        put(9, "t4.png", png("t4", 16, 16));
        put(9, "t4.sprite", shapedSprite(16, 16, 6, new int[][][] {{{-8, -16, 16, 16}}}));
        // t5, the cannons' gunners (Portal 33), whose state 3 takes its solid body from the frame it
        // shows (frame 0) every tick: rect 0 the 16x32 body, rect 1 the reach 16 px beyond it on each
        // side, where FIRE facing it works (Portal.region); point 0, where it puts the hero first
        // (Portal.moveTo), one cell to its left, facing it (the gunners face left).
        put(9, "t5.png", png("t5", 16, 32));
        int[][] gunner = {{-8, -32, 16, 32}, {-24, -32, 48, 32}};
        put(9, "t5.sprite", shapedSprite(16, 32, 1, new int[][][] {gunner, gunner}, new int[] {-16, 0}, false));
        // t6, the pistons (47): Lever shows sequences 0 to 3 in turn, resting longest on 1 (down)
        // and 3 (up); each shows its own frame, whose rect is the body that lifts the hero on it.
        put(9, "t6.png", png("t6", 16, 48));
        int[][] down = {{-8, -16, 16, 16}};
        int[][] up = {{-8, -48, 16, 48}};
        put(9, "t6.sprite", shapedSprite(16, 48, 1, new int[][][] {down, down, up, up}, new int[] {0, 0}, true));
        // t7, the crusher (PatternSprite 6), a 16x32 block: Creature.computeBounds clips its drawing
        // from its rest (point 0) down to its frame's top field, so that field is the image's
        // bottom, and the block shows from its rest line, two cells up, down to where it is. Rect 1
        // is the block, 2 px narrower on each side than the image (a hero standing just beside it
        // stays clear), which hurts the hero on the way down, every tick it meets him.
        put(9, "t7.png", png("t7", 16, 32));
        put(9, "t7.sprite", shapedSprite(16, 32, 1, new int[][][] {{{-6, -32, 12, 32}}}, new int[] {0, 0}, false, 0));
        for (int i = 1; i <= 20; i++) {
            art(10, "e" + i, 16, 16);
        }
        art(11, "c1", 16, 16);
        for (int i = 1; i <= 32; i++) {
            art(11, "p" + i, 16, 16);
        }
    }

    // /r12: the in-game interface (loading screen, HUD, game menu, dialogue box, door hints, cannon,
    // shop, boss bars, result tally).
    static void hud() throws IOException {
        image(12, "gameMenuBg.png", 200, 200);
        strip(12, "gameMenu.png", 9, 1, 80, 16);
        strip(12, "score.png", 1, 11, 8, 10);
        image(12, "loading.png", 120, 20);
        strip(12, "loadNum.png", 1, 10, 8, 10);
        image(12, "percent.png", 8, 10);
        image(12, "anyKeyContinue.png", 100, 16);
        art(12, "footprint", 8, 8);
        art(12, "uiScoreBorder", 60, 16);
        art(12, "uiHp", 12, 12);
        art(12, "uiKeyBorder", 40, 16);
        art(12, "uiKey", 12, 12);
        art(12, "jiLvPai", 10, 10);
        art(12, "light", 32, 64);
        art(12, "jc1", 64, 32);
        art(12, "jc2", 16, 16);
        art(12, "impactorHint", 24, 24);
        image(12, "menuArrow.png", 16, 16);
        image(12, "mapArrow.png", 16, 16);
        image(12, "map.png", 24, 16);
        image(12, "continue.png", 100, 16);
        art(12, "dlgBorder", 24, 24);
        image(12, "head.png", 48, 48);
        art(12, "doorHint", 32, 32);
        strip(12, "doorHintNums.png", 1, 10, 6, 8);
        art(12, "cannonShootArrow", 16, 16);
        art(12, "cannonRotateArrow", 16, 16);
        art(12, "shop", 160, 30);
        art(12, "propUseCase", 16, 16);
        art(12, "propDsc", 80, 16);
        image(12, "shopArrow.png", 8, 8);
        image(12, "new.png", 16, 8);
        strip(12, "priceNums.png", 1, 10, 6, 8);
        strip(12, "g.png", 1, 3, 8, 8);
        art(12, "star", 16, 16);
        for (int i = 1; i <= 3; i++) {
            art(12, "boss" + i + "UI", 100, 12);
            image(12, "boss" + i + "Icon.png", 16, 16);
        }
        art(12, "tongJi", 24, 24);
    }

    // /r16: the bag screen (BagScreen.loadResources).
    static void bag() throws IOException {
        for (String name : new String[] {"310001", "310002", "310003", "310004", "310005", "310010", "310014"}) {
            art(16, name, 16, 16);
        }
        strip(16, "310007.png", 1, 10, 6, 8);
        strip(16, "310011.png", 1, 11, 6, 8);
        strip(16, "310012.png", 1, 11, 6, 8);
        strip(16, "310013.png", 1, 10, 6, 8);
        image(16, "310015.png", 16, 16);
    }

    // ---------------------------------------------------------------------------------------------
    // /r13: the dialogue script every level names, and the task files of worlds 1 to 3.

    static final String SCRIPT = "talk.dlg";

    // DialogController.load: short count, then {short id, UTF label, short pages, pages x UTF}.
    static final String[][] TALK = {
        {"1", "Hello.", "Walk with the arrow keys."},
        {"2", "Thank you."},
        {"3", "Do you want to go on?"},
        {"4", "This door costs one level."},
        {"5", "Hello again."},
        {"6", "Well done."},
        {"7", "The road is closed."},
    };

    // QuestTable.load: short count, then GoalTracker {short startKey, short kind, int target, short
    // completion points, short n, n x short key}. Each goal is one the levels can report (Hero.grantDrops:
    // 3 walker, 5 patrol-and-charge, 4 jumper, 6 elite; TimedAction: 8 key door opened). Each world
    // uses the kinds its world map row lights (QuestTable.tableFor: 1, 3, 6 for worlds 1 and 2, and 9,
    // 5, 8 for world 3) that the game reports; kinds 1 and 9 are reported by nothing. World 1's walker
    // goal (kind 3) needs one of the two walkers of 1-1, so a stomp there completes it; 2-1 holds a
    // walker and an elite, 3-1 a charger and a key door.
    static final int[][][] TASKS = {
        {{1, 3, 1, 30}, {1, 6, 1, 40}},
        {{1, 3, 1, 30}, {1, 6, 1, 40}},
        {{1, 5, 1, 30}, {1, 8, 1, 40}},
    };

    static void texts() throws IOException {
        put(13, SCRIPT, bytes(out -> {
            out.writeShort(TALK.length);
            for (String[] entry : TALK) {
                out.writeShort(Integer.parseInt(entry[0]));
                out.writeUTF("");
                out.writeShort(entry.length - 1);
                for (int i = 1; i < entry.length; i++) {
                    out.writeUTF(entry[i]);
                }
            }
        }));
        for (int w = 1; w <= 3; w++) {
            int[][] goals = TASKS[w - 1];
            put(13, "task" + w + ".tsk", bytes(out -> {
                out.writeShort(goals.length);
                for (int[] g : goals) {
                    writeShorts(out, g[0], g[1]);
                    out.writeInt(g[2]);
                    writeShorts(out, g[3], 1, 1);
                }
            }));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Levels: /r5 m<world>_<level>.gdf, read by StageController.loadLevelData in this order: tile
    // names, scroll margins, fog, script, then GameData (default spawn, enemy sprite codes, enemies,
    // boss sprite ids, bosses, coins), LevelData (event triggers, spawn points, action chains, wave
    // timer, image ids, the 40 object groups) and ItemRegistry (placed items).

    static final int SIZE = 40;        // every map is SIZE x SIZE cells with a solid border
    static final int FLOOR = SIZE - 2; // the row the hero and the objects stand on

    // The group (position among LevelData.loadGroups' 40 lists) that each object type belongs to, from
    // LevelData.findObject and the casts in its draw and tick loops. Types 19, 20 and 40 have no
    // lookup; they go into the plain lists N, O and P.
    static final int[] GROUP_OF_TYPE = new int[49];
    static {
        int[][] table = {
            {0, 1, 2, 3}, {1, 4, 5, 18}, {2, 6, 8}, {3, 9}, {4, 12}, {5, 13}, {6, 14}, {7, 16}, {8, 17},
            {9, 19}, {10, 20}, {11, 40}, {13, 21}, {14, 22}, {15, 23}, {16, 24}, {17, 27}, {19, 42},
            {20, 28}, {21, 29}, {22, 31}, {23, 33}, {24, 32}, {25, 35}, {26, 37}, {27, 38}, {28, 39},
            {29, 36}, {30, 34}, {33, 41}, {34, 43}, {35, 44}, {36, 45}, {37, 46}, {38, 47}, {39, 48},
        };
        for (int[] row : table) {
            for (int i = 1; i < row.length; i++) {
                GROUP_OF_TYPE[row[i]] = row[0];
            }
        }
    }

    static final class Level {
        final int world;
        final int level;
        boolean fog;
        final List<int[]> spawns = new ArrayList<>();
        final List<Integer> enemyCodes = new ArrayList<>();
        final List<byte[]> enemies = new ArrayList<>();
        int bossId;
        byte[] boss;
        final List<byte[]> coins = new ArrayList<>();
        final List<byte[]> triggers = new ArrayList<>();
        final List<byte[]> chains = new ArrayList<>();
        byte[] timer;
        final List<List<byte[]>> groups = new ArrayList<>();
        final List<byte[]> items = new ArrayList<>();

        Level(int world, int level) {
            this.world = world;
            this.level = level;
            for (int i = 0; i < 40; i++) {
                groups.add(new ArrayList<>());
            }
            spawn(1, 0, 1, 2, FLOOR);
            // The items the full version puts into play (StageController.openFullVersion looks them
            // up in whatever level is loaded: ItemIds.bonusItem, extraItem, specialItem, fourthKey),
            // placed at level 0, so hidden until then.
            String[] fullVersion = {"map2", "map3", "tuZiZhuang", "keyJiangLi"};
            for (int i = 0; i < fullVersion.length; i++) {
                items.add(item(fullVersion[i], 90 + i, 4 + i, OVERHEAD, 0));
            }
        }

        // A spawn point (SpawnInfo, 19 bytes): id, object id, type (1 = stand at the cell), x, y.
        void spawn(int id, int objectId, int type, int x, int y) {
            spawns.add(new int[] {id, objectId, type, x, y});
        }

        void add(int type, byte[] record) {
            groups.get(GROUP_OF_TYPE[type]).add(record);
        }
    }

    // 1-1's pool (cells x0..x1, rows y0..y1): tiles of collision type 6 (raw 13, TileMap flag 128),
    // where a hero falling in swims (Hero state 29; the tutorial's swim hint). It hangs in the air
    // left of spawn point 2, between the slider 19/1 and the trigger block 13/1.
    static final int[] POOL = {28, 30, 33, 34};

    static void levels() throws IOException {
        // The tiles the levels name (BaseTileMap.readTiles; the stream's outer loop is the map's row,
        // the inner its column): tiles.png has frame 1, the wall, and frame 2, the water; a square
        // map with a solid border (0x0108: frame 1, type 1), empty inside, and 1-1's map with the
        // pool (0x020D: frame 2, type 6).
        put(5, "tiles.png", twoTiles());
        put(5, "tiles.map", tileMap(false));
        put(5, "pool.map", tileMap(true));
        // The chain: the world map enters level 1 of world 1, 4, 2, 5 or 3. Each world's level 1 leads
        // to its boss level (1-11, 2-12, 3-15; world 3 passes 3-14 first), whose tally leaves to the
        // world map (world 2: its market 5-1; world 3: the credits). Once a boss is down,
        // StageController.useSwitch sends the switch into its boss level on to the result level
        // (1-12, 2-13, 3-16), a tally without the fight. The hubs 4-1 and 5-1 lead back to the
        // world map.
        for (Level level : new Level[] {tutorial(), world2Start(), world3Start(), impactorLevel(),
                hub(4), hub(5), bossLevel(1, 11), bossLevel(2, 12), bossLevel(3, 15),
                resultLevel(1, 12), resultLevel(2, 13), resultLevel(3, 16)}) {
            put(5, "m" + level.world + "_" + level.level + ".gdf", levelFile(level));
        }
    }

    // What each level holds besides the spawn point (cell 2 on the floor row): rows {type, id, x, y}
    // placed with place(), so with the plain fields of objectTail(); the exits, doors, zones, script
    // commands, talking NPCs, shop entities, enemies and items come from their own helpers.

    // 1-1, the tutorial: talk, doors, keys, ladders, pipes, platforms, springs, the cannon, the
    // treasure box, scenery, the pool (POOL), two enemies and a coin. Spawn trigger 1 starts the opening dialogue.
    // The pressure plate 29/1 lies in the floor row, its top where the hero's feet meet it (ToggleState
    // presses when the line under the hero meets its top edge).
    static final int[][] TUTORIAL = {
        {23, 1, 6, FLOOR}, {9, 2, 12, FLOOR}, {36, 1, 14, FLOOR}, {37, 1, 16, FLOOR}, {1, 1, 18, FLOOR - 3},
        {2, 1, 19, FLOOR - 4}, {3, 1, 23, FLOOR - 3}, {31, 1, 25, FLOOR}, {13, 1, 27, FLOOR - 3}, {22, 1, 0, 0},
        {27, 1, 28, FLOOR}, {29, 1, 29, FLOOR + 1}, {17, 1, 31, FLOOR}, {40, 1, 32, FLOOR}, {19, 1, 34, FLOOR - 5},
        {45, 1, 3, FLOOR - 8}, {8, 1, 35, FLOOR}, {38, 1, 16, FLOOR},
    };

    static Level tutorial() throws IOException {
        Level l = new Level(1, 1);
        // The cut-scene tour. Spawn trigger 1 also switches off the cue zones 12/5 to 12/8. Landing
        // past the gunner (jumped over) in zone 12/4 fires trigger 4: the talk object 23/1 asks its
        // yes/no question, whose yes fires 3: dialogue 2, the camera bounds 22/1 (the left 24 cells)
        // and the cue zones on. Walking on right into each cue zone: 12/7 fires 7, which walks the
        // hero through the key door 39/2 to cell 10; 12/5 fires 5, a flash; past the pipes (where
        // the ride ends), 12/8 fires 8, which brings the copper coin 6 down from the top of the map,
        // out of reach until then, to (240, OVERHEAD) in the camera's view, where the hero can walk
        // under it and take it (script command kind 6 takes its x from slot 1 as a row); 12/6 fires
        // 6, which walks him back to cell 21 and resets the camera bounds.
        l.triggers.add(trigger(1, 1, new int[][] {{21, 1, 1}, {12, 5, 2}, {12, 6, 2}, {12, 7, 2}, {12, 8, 2}}));
        l.add(21, command(1, 5, 1));
        l.triggers.add(trigger(3, 1, new int[][] {{21, 3, 1}, {22, 1, 1}, {12, 5, 1}, {12, 6, 1}, {12, 7, 1}, {12, 8, 1}}));
        l.add(21, command(3, 5, 2));
        l.triggers.add(trigger(4, 1, 23, 1));
        l.add(12, cueZone(4, 6, 3, 4, true));
        l.triggers.add(trigger(5, 1, 21, 5));
        l.add(21, command(5, 3, 0x7FFF, 10));
        l.add(12, cueZone(5, 11, 1, 5, false));
        l.triggers.add(trigger(6, 1, new int[][] {{21, 6, 1}, {22, 1, 2}}));
        l.add(21, command(6, 1, 21, FLOOR, 2, 1));
        l.add(12, cueZone(6, 23, 1, 6, false));
        l.triggers.add(trigger(7, 1, 21, 7));
        l.add(21, command(7, 7, 2, 4, 10, FLOOR, 2, 1));
        l.add(12, cueZone(7, 7, 1, 7, false));
        l.triggers.add(trigger(8, 1, 21, 8));
        l.add(21, command(8, 6, 6, 14, OVERHEAD));
        l.add(12, cueZone(8, 22, 1, 8, false));
        l.add(14, exit(1, 1, 11, 1, SIZE - 3, FLOOR));
        // The gunner 33/1 and its cannon 32/1, on the floor by the left wall, out of the way.
        l.add(33, npc(1, 5, 2));
        place(l, new int[][] {{32, 1, 1, FLOOR}});
        // The key door needs key1 (placed next to the spawn point, before the NPC); the level door
        // costs one level and uses switch 2, a same-level teleport to spawn point 2.
        l.add(39, door(39, 2, 9, "key1", 0, 4));
        l.add(41, door(41, 1, 30, null, 1, 4));
        l.add(14, exit(2, 1, 1, 2, 20, 5));
        l.spawn(2, 0, 1, 33, FLOOR);
        place(l, TUTORIAL);
        // The pipe 37/1 rides path 38/1 forward to the pipe 37/2, which faces back (heading 3) and
        // sits two cells up, so the hero comes out above the floor.
        l.add(37, object(37, 2, 21, FLOOR - 2, out -> {
            out.writeByte(3);
            out.writeShort(1);
            out.writeBoolean(true);
        }));
        enemy(l, 1, 5, 20);
        enemy(l, 2, 1, 26);
        l.coins.add(bytes(out -> {
            // Actor: id, cell, heading 4, script played when taken (2), trigger fired (none).
            writeShorts(out, 1, 10, FLOOR);
            out.writeByte(4);
            writeShorts(out, 2, 0);
        }));
        l.items.add(item("key1", 1, 4, OVERHEAD));
        l.items.add(item("hp1", 2, 11, OVERHEAD));
        // Silver coins (money 300): enough for the map2 sold in 4-1, which opens world 2. (Cells 18
        // to 22, clear of the second walker's beat, where the tests drop the hero onto it.)
        for (int i = 0; i < 3; i++) {
            l.items.add(item("yinBi", 3 + i, 18 + 2 * i, OVERHEAD));
        }
        l.items.add(item("tongBi", 6, 20, 48));
        return l;
    }

    // 2-1: hazards, conveyor, piston, timed trap, breakable barrier, cannon, path ride, button ring,
    // light quad, touch objects, an event zone, the shop entity, two more enemy kinds, and fog (the
    // clouds of /r3).
    static final int[][] WORLD2 = {
        {4, 1, 6, FLOOR}, {5, 1, 8, FLOOR}, {6, 1, 10, FLOOR}, {18, 1, 12, FLOOR}, {35, 1, 14, FLOOR},
        {47, 1, 16, FLOOR}, {44, 1, 18, FLOOR}, {46, 1, 19, FLOOR}, {32, 1, 21, FLOOR}, {34, 1, 24, FLOOR},
        {38, 1, 29, FLOOR}, {28, 1, 27, FLOOR}, {42, 100, 28, FLOOR - 4}, {20, 1, 31, FLOOR},
        {16, 1, 32, FLOOR}, {48, 1, 33, FLOOR}, {43, 1, 34, FLOOR - 3},
    };

    static Level world2Start() throws IOException {
        Level l = new Level(2, 1);
        l.fog = true;
        place(l, WORLD2);
        // The gunner 33/1 hands the hero to the cannon 32/1 at cell 21; shot up and right, he
        // breaks the barrier 34/1 at cell 24 (a wall six cells high: t3's rect) that shuts the way,
        // flies on to the right wall and drops there. The exit is just behind the barrier, under
        // his flight, so he walks back to it past the jumper (beaten by a head hit from below), the
        // charger (which sees him coming and charges) and a walker. The jumper stands clear of
        // where the pipe ride lets him out (cell 35). The exit's area (sliding between its two
        // points, x 384 to 432) stays clear of the pipe's entry area (from x 440).
        l.add(14, exit(1, 2, 12, 1, 24, FLOOR));
        l.add(33, npc(1, 22, 2));
        l.add(24, shop(1, 4, 1));
        enemy(l, 1, 2, 31);
        enemy(l, 2, 8, 37);
        enemy(l, 3, 1, 28);
        // The pipe 37/1 rides path 38/1 (cells 29 to 34 on the floor) forward to the pipe 37/2,
        // which faces back, two cells up, as in 1-1.
        place(l, new int[][] {{37, 1, 29, FLOOR}});
        l.add(37, object(37, 2, 34, FLOOR - 2, out -> {
            out.writeByte(3);
            out.writeShort(1);
            out.writeBoolean(true);
        }));
        return l;
    }

    // 3-1 leads to 3-14.
    static Level world3Start() throws IOException {
        Level l = new Level(3, 1);
        l.add(14, exit(1, 3, 14, 1, SIZE - 3, FLOOR));
        enemy(l, 1, 9, 20);
        // World 3's goals: a charger to stomp and a key door to open (key2 hangs on the way to it).
        enemy(l, 2, 2, 28);
        l.items.add(item("key2", 1, 6, OVERHEAD));
        l.add(39, door(39, 1, 10, "key2", 0, 4));
        return l;
    }

    // 3-14: the level with the impactor hint; a wave timer (ActorGroup: delay, 1 chain, chain 1, loop
    // delay) runs action chain 1 (ActionChain: kind 1, from the left edge, 1 entry: enemy 1). Its
    // enemy is a flyer heading right: it is put its offset (cell 1) left of the camera, which at the
    // map's left end is outside the wall, and only a flyer ignores the map's limits, so it crosses
    // the screen and leaves by the right edge, which ends the wave; the next one then comes.
    static Level impactorLevel() throws IOException {
        Level l = new Level(3, 14);
        l.add(14, exit(1, 3, 15, 1, SIZE - 3, FLOOR));
        enemy(l, 1, 4, 1, 4);
        l.chains.add(bytes(out -> writeShorts(out, 1, 1, 1, 2, 0, 1)));
        l.timer = bytes(out -> writeShorts(out, 30, 1, 1, 20));
        return l;
    }

    // The market hubs 4-1 and 5-1: the four gate zones StageController.updateGates switches (12: 1,
    // 2, 88, 99; 88 and 99, on while the next world is shut, fire trigger 2, a notice), two shop
    // entities (ShopPanel modes: 10 sells map2 in 4-1, 11 map3 in 5-1; then the key trade and the
    // full catalogue), and switch 1 back to the world map. (The talking is the shops'; a Portal
    // 33 here would have no cannon to hand the hero to.)
    static Level hub(int world) throws IOException {
        Level l = new Level(world, 1);
        l.add(14, exit(1, world, 0, 1, SIZE - 3, FLOOR));
        l.triggers.add(trigger(2, -1, 21, 2));
        l.add(21, command(2, 5, 7));
        int x = 8;
        for (int id : new int[] {1, 2, 88, 99}) {
            l.add(12, zone(id, x, id < 50 ? 0 : 2, true));
            x += 5;
        }
        l.add(24, shop(1, 4, world == 4 ? 10 : 11));
        l.add(24, shop(2, 28, world == 4 ? 4 : 0));
        return l;
    }

    // A boss level: spawn trigger 1 runs the boss intro (script command 11, 12 or 13: door, heading,
    // hero's goal cell, hero speed, then the boss's goal cell and step, or for boss 2 its jump) through
    // the entrance door 39/1. The defeat scene (ActionPlayer.queueLevelEnd) shows the hidden box 9/1;
    // stomping it walks the hero to it and starts the tally (state 3), which then unlocks the next
    // world and leaves through switch 1 (out of reach up in the air): to the world map (world 2: to
    // 5-1), or in world 3 to the credits. The walk also animates the freed friend (the level's
    // type-8 item). Boss 2's scene also hides the cannon 32/1 and the NPC 33/1.
    static Level bossLevel(int world, int level) throws IOException {
        Level l = new Level(world, level);
        l.triggers.add(trigger(1, 1, 21, 1));
        // Boss 2's hop: x speed, then y speed (up is positive: moveTowards negates it).
        int[] intro = world == 2 ? new int[] {1, 4, 8, 2, 3, 8} : new int[] {1, 4, 8, 2, 22, 2};
        l.add(21, object(21, 1, new int[][] {intro, {0, 0}}, true, out -> out.writeByte(10 + world)));
        l.add(39, door(39, 1, 5, null, 0, 0));
        l.add(9, object(9, 1, points(9, 30, FLOOR), false, out -> objectTail(9, out)));
        // Switch 1: boss 2's leads on to world 2's market, 5-1 (whose stage the tally has just
        // opened), so StageController.useSwitch takes its boss-level branch (the wipe straight
        // away, no save notice); the others lead to the world map.
        l.add(14, exit(1, world == 2 ? 5 : world, world == 2 ? 1 : 0, 1, SIZE - 3, 3));
        // The friend waits out of the hero's reach (up in the air) until the defeat walk.
        l.items.add(item(new String[] {"rabbit", "pig", "dog"}[world - 1], 1, 33, (FLOOR - 7) * 16));
        if (world == 2) {
            // Hidden until boss 2's low-hp phase shows them (ScriptedActor.setMoveFlags).
            l.add(32, object(32, 1, points(32, 12, FLOOR), false, out -> objectTail(32, out)));
            l.add(33, object(33, 1, points(33, 14, FLOOR), false, out -> {
                out.writeByte(3);
                out.writeShort(2);
            }));
        }
        l.bossId = world;
        l.boss = bytes(out -> {
            // Level / ScriptedActor / ScriptedLevel: id, config id (= the boss table id), cell,
            // heading 3 (left), hp 6, then the waits, pushes and bounds of each (GameData.loadBosses).
            writeShorts(out, 1, world, 25, FLOOR, 3, 6);
            if (world == 1) {
                writeShorts(out, 30, 30, 18, SIZE - 5);
                out.writeInt(2);
                out.writeShort(0);
            } else if (world == 2) {
                writeShorts(out, 30, 30, 30, 30, 4, 10, 2, 2, 8, 18, SIZE - 5);
                out.writeInt(0);
                out.writeShort(0);
            } else {
                writeShorts(out, 30, 30, 30, 6, 18, SIZE - 5);
                out.writeInt(2);
                out.writeShort(0);
            }
        });
        return l;
    }

    // A result level: the zone 12/3 around the spawn point fires trigger 2 on the first tick, which
    // runs script command 14: StageController state 3, the tally (the spawn's own trigger 1 would be
    // too early: startGame sets state 2 after its first update). The tally then leaves through
    // switch 1 (world 3 goes to the credits instead).
    static Level resultLevel(int world, int level) throws IOException {
        Level l = new Level(world, level);
        l.add(12, zone(3, 1, 2, false));
        l.triggers.add(trigger(2, 1, 21, 1));
        l.add(21, command(1, 14, 3));
        l.add(14, exit(1, world, 0, 1, SIZE - 3, 3));
        return l;
    }

    static byte[] tileMap(boolean pool) throws IOException {
        return bytes(out -> {
            writeInts(out, SIZE, SIZE, 1);
            for (int row = 0; row < SIZE; row++) {
                for (int col = 0; col < SIZE; col++) {
                    boolean border = row == 0 || col == 0 || row == SIZE - 1 || col == SIZE - 1;
                    boolean water = pool && col >= POOL[0] && col <= POOL[2] && row >= POOL[1] && row <= POOL[3];
                    out.writeShort(border ? 0x0108 : water ? 0x020D : 0);
                }
            }
        });
    }

    // 32x16: the wall tile in the flat colour png() gives "tiles.png", then a blue water tile.
    static byte[] twoTiles() throws IOException {
        BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(png("tiles.png", 32, 16)));
        for (int y = 0; y < 16; y++) {
            for (int x = 16; x < 32; x++) {
                image.setRGB(x, y, 0x3060C0);
            }
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ImageIO.write(image, "png", buffer);
        return buffer.toByteArray();
    }

    static byte[] levelFile(Level l) throws IOException {
        return bytes(out -> {
            out.writeUTF("tiles.png");
            out.writeUTF(l.level == 1 && l.world == 1 ? "pool.map" : "tiles.map");
            out.writeBoolean(false);
            writeShorts(out, 80, 112, 48);
            out.writeBoolean(l.fog);
            if (l.fog) {
                writeShorts(out, 32, 1);
            }
            out.writeBoolean(true);
            out.writeUTF(SCRIPT);
            // GameData: default spawn id, enemy sprite codes, enemies, boss sprite ids, the three boss
            // flags with the boss record, coins.
            out.writeByte(1);
            out.writeShort(l.enemyCodes.size());
            for (int code : l.enemyCodes) {
                out.writeShort(code);
            }
            list(out, l.enemies);
            if (l.boss == null) {
                out.writeShort(0);
            } else {
                writeShorts(out, 1, l.bossId);
            }
            for (int b = 1; b <= 3; b++) {
                out.writeBoolean(b == l.bossId);
                if (b == l.bossId) {
                    out.write(l.boss);
                }
            }
            list(out, l.coins);
            // LevelData: triggers, spawn points, chains, timer, image ids (/r9 t1 to t7, as Images),
            // the 40 groups.
            list(out, l.triggers);
            out.writeShort(l.spawns.size());
            for (int[] s : l.spawns) {
                writeShorts(out, s[0], s[1]);
                out.writeByte(s[2]);
                writeShorts(out, s[3], s[4]);
                out.writeByte(4);
                out.writeShort(0);
                out.writeBoolean(false);
                writeShorts(out, 0, 0, 0);
            }
            list(out, l.chains);
            out.writeBoolean(l.timer != null);
            if (l.timer != null) {
                out.write(l.timer);
            }
            writeShorts(out, 7, 1, 2, 3, 4, 5, 6, 7, 7);
            for (int i = 0; i < 7; i++) {
                out.writeBoolean(true);
            }
            for (List<byte[]> group : l.groups) {
                list(out, group);
            }
            // ItemRegistry: placed items.
            list(out, l.items);
        });
    }

    static void list(DataOutputStream out, List<byte[]> records) throws IOException {
        out.writeShort(records.size());
        for (byte[] r : records) {
            out.write(r);
        }
    }

    // A map object record: short type, then MapObject.load (id, sprite id 1 = /r9 t1, span 1, not
    // locked, start index 0 (+1), enabled, no delay, not reversible, not looping, visible or not, the
    // points in cells, current point 0, bouncing: MapObject.animatePath then runs 0, 1, 0), then the
    // type's own fields.
    static byte[] object(int type, int id, int[][] points, boolean visible, Body tail) throws IOException {
        return bytes(out -> {
            // Sprite: none for script commands, t2 for doors and pipes (37: its rects 1 and 2, the
            // entry areas, are frame 0's reach past the body) and t5 for gunners (start index 2:
            // frame 1, the solid body), t3 for ladders, t4 for cannons, t6 for pistons, t7 for the
            // crusher (6), t1 for the rest.
            boolean door = type == 39 || type == 41 || type == 33 || type == 37;
            int sprite = type == 21 ? 0 : type == 33 ? 5 : door ? 2 : type == 36 || type == 34 ? 3 : type == 32 ? 4 : type == 47 ? 6 : type == 6 ? 7 : 1;
            writeShorts(out, type, id, sprite, 1);
            out.writeBoolean(false);
            out.writeShort(door ? 2 : 1);
            out.writeBoolean(true);
            out.writeShort(0);
            out.writeBoolean(false);
            out.writeBoolean(false);
            out.writeBoolean(visible);
            out.writeShort(points.length);
            for (int[] p : points) {
                out.writeShort(p.length);
                writeShorts(out, p);
            }
            out.writeShort(0);
            out.writeBoolean(true);
            tail.write(out);
        });
    }

    static byte[] object(int type, int id, int x, int y, Body tail) throws IOException {
        return object(type, id, points(type, x, y), true, tail);
    }

    // Places rows {type, id, x, y} with their plain fields.
    static void place(Level l, int[][] rows) throws IOException {
        for (int[] r : rows) {
            l.add(r[0], object(r[0], r[1], r[2], r[3], out -> objectTail(r[0], out)));
        }
    }

    // An object's points in cells: two side by side, or the shape its type reads (ladder top and
    // bottom, the crusher's rest two cells up and the floor (PatternSprite hurts on its way down), a
    // path's two ends, the quad's four corners in QuadSprite's order (top-left, top-right,
    // bottom-left, bottom-right), an area's two corners, the camera bounds as offsets from the
    // map's corners).
    static int[][] points(int type, int x, int y) {
        switch (type) {
            case 36: return new int[][] {{x, y}, {x, y - 5}};
            case 2: return new int[][] {{x, y}, {x + 3, y}};
            case 6: return new int[][] {{x, y - 2}, {x, y}};
            case 19: return new int[][] {{x, y}, {x + 2, y}};
            case 38: return new int[][] {{x, y}, {x + 5, y}};
            case 42: return new int[][] {{x, y}, {x + 2, y}, {x, y + 4}, {x + 2, y + 4}};
            case 43: return new int[][] {{x, y}, {x + 1, y + 3}};
            case 22: return new int[][] {{0, 0}, {-16, 0}};
            default: return new int[][] {{x, y}, {x + 1, y}};
        }
    }

    // The fields each type's load(DataInputStream) reads after MapObject's, with plain values. Types
    // 16, 17, 19, 20, 22, 27, 29, 34 and 48 read none.
    static void objectTail(int type, DataOutputStream out) throws IOException {
        switch (type) {
            case 1: // SingleObject (TimedActor)
                timedActor(out);
                break;
            case 2: // Pickup: path speeds
                timedActor(out);
                writeShorts(out, 2, 2);
                break;
            case 3: // TimedSwitch: power, duration, clockwise, angular speed
                timedActor(out);
                writeShorts(out, 1, 30);
                out.writeBoolean(true);
                out.writeShort(30);
                break;
            case 4: // PairedObject (PlatformTile): first, second
                platformTile(out);
                writeShorts(out, 1, 1);
                break;
            case 5: // TimedEffect (PlatformTile): power, duration, clockwise, angular speed
                platformTile(out);
                writeShorts(out, 1, 30);
                out.writeBoolean(true);
                out.writeShort(30);
                break;
            case 6: // PatternSprite (Creature): 2 values, animated, not paired
                creature(out);
                writeShorts(out, 2, 1, 1);
                out.writeBoolean(true);
                out.writeBoolean(false);
                break;
            case 8: // ChoiceMenu (Creature)
                creature(out);
                break;
            case 9: // TreasureBox, the box: unlocked, loot table 2
                out.writeBoolean(true);
                out.writeInt(2);
                break;
            case 13: // TriggerObject: not alternate, variant 1, script 6 shown when hit, no condition
                out.writeBoolean(false);
                writeShorts(out, 1, 6, 0);
                break;
            case 18: // ItemSprite (PlatformTile)
                platformTile(out);
                break;
            case 23: // ActionEvent: script 3 with two buttons (1 and 2); the first fires trigger 3
                out.writeShort(3);
                out.writeBoolean(true);
                out.writeByte(1);
                out.writeShort(3);
                out.writeBoolean(true);
                out.writeByte(2);
                out.writeShort(0);
                break;
            case 28: // RotatingMenu: not inverted
                out.writeBoolean(false);
                break;
            case 31: // Trigger, the spring: upward push and step (+1) for landing and for a jump
                writeShorts(out, 10, 1, 16, 1);
                break;
            case 32: // ListSelector, the cannon: align 1, angles 30/90/150, start 90, speeds
                out.writeByte(1);
                writeShorts(out, 3, 30, 90, 150, 90, 10, 8);
                break;
            case 35: // ToggleSwitch, the conveyor: heading 4, push 2, on
                out.writeByte(4);
                out.writeShort(2);
                out.writeBoolean(true);
                break;
            case 36: // Ladder, the ladder: enabled
            case 40: // SwitchEntity: enabled
                out.writeBoolean(true);
                break;
            case 37: // Gate, the pipe: heading 4, rides path 38/1, forward (locked)
                out.writeByte(4);
                out.writeShort(1);
                out.writeBoolean(true);
                break;
            case 38: // TimelinePlayer: wait per point, speed
                writeShorts(out, 10, 4);
                break;
            case 42: // QuadSprite: scale 100 (its id, 100, is the ratio: enabled at 100)
                out.writeInt(100);
                break;
            case 43: // ZoneTrigger: a cell, then its EdgeGuard
                writeShorts(out, 34, FLOOR);
                edgeGuard(out);
                break;
            case 44: // DoorTrigger: damage, knock-back
                writeShorts(out, 1, 8);
                break;
            case 45: // MovingPlatform: 4 x 1 cells, no steps or offsets, no loops, the image's size
                writeShorts(out, 4, 1, 0, 0, 0, 0);
                out.writeBoolean(false);
                out.writeBoolean(false);
                out.writeBoolean(false);
                writeShorts(out, -1, -1);
                break;
            case 46: // SwitchTrigger: frames and the door trigger 44/1 it opens
                writeShorts(out, 0, 1, 0, 1);
                break;
            case 47: // Lever, the piston: arm and reload ticks
                writeShorts(out, 30, 30);
                break;
            default:
                break;
        }
    }

    // Portal (33), the gunner of the cannon 32 with its id: FIRE facing it, within its reach (t2),
    // puts the hero at its point 0 and then into that cannon (Hero.talkToNpc, handleUseItem2, the
    // tutorial's shoot hint); with no such cannon the hero would stay in mode 16. Heading 3, then a
    // short (Portal.value; read by nothing).
    static byte[] npc(int id, int x, int script) throws IOException {
        return object(33, id, x, FLOOR, out -> {
            out.writeByte(3);
            out.writeShort(script);
        });
    }

    // TimedSoundEntity (24) of kind 1: opens ShopPanel in the given mode.
    static byte[] shop(int id, int x, int mode) throws IOException {
        return object(24, id, x, FLOOR, out -> {
            out.writeByte(1);
            out.writeByte(mode);
        });
    }

    // ScriptCommand (21): its arguments are its first point list, then byte kind.
    static byte[] command(int id, int kind, int... args) throws IOException {
        return object(21, id, new int[][] {args, {0, 0}}, true, out -> out.writeByte(kind));
    }

    // Switch (14): byte target world, byte target level (0 = world map), short target spawn, and its
    // EdgeGuard.
    static byte[] exit(int id, int world, int level, int entry, int x, int y) throws IOException {
        return object(14, id, x, y, out -> {
            out.writeByte(world);
            out.writeByte(level);
            out.writeShort(entry);
            edgeGuard(out);
        });
    }

    // Doors (Platform 39, Stage 41; TimedAction): int key needed (item name hash, 0 = none), short
    // level cost, short script shown on failure; Platform adds byte state 1, no route, trigger 0; Stage
    // adds the switch it uses (2, the same-level teleport in 1-1).
    static byte[] door(int type, int id, int x, String key, int cost, int script) throws IOException {
        return object(type, id, x, FLOOR, out -> {
            out.writeInt(key == null ? 0 : key.hashCode());
            writeShorts(out, cost, script);
            if (type == 39) {
                out.writeByte(1);
                out.writeBoolean(false);
                out.writeShort(0);
            } else {
                out.writeShort(2);
            }
        });
    }

    // A zone (StageScreen 12) covering cells x..x+2 of the two rows above the floor: short trigger
    // fired (bonusId), then its EdgeGuard; with edges false any overlap fires, with true only
    // walking in.
    static byte[] zone(int id, int x, int trigger, boolean edges) throws IOException {
        return object(12, id, new int[][] {{x, FLOOR - 1}, {x + 2, FLOOR}}, true, out -> {
            out.writeShort(trigger);
            out.writeBoolean(edges);
            for (int i = 0; i < 4; i++) {
                out.writeBoolean(true);
            }
        });
    }

    // A cue zone (StageScreen 12) over cells x..x+width-1, firing its trigger once the hero comes
    // in: from the left (four rows above the floor, so a jump across it is caught too), or with
    // fromTop, landing in the two rows above the floor.
    static byte[] cueZone(int id, int x, int width, int trigger, boolean fromTop) throws IOException {
        return object(12, id, new int[][] {{x, fromTop ? FLOOR - 1 : FLOOR - 3}, {x + width - 1, FLOOR}}, true, out -> {
            out.writeShort(trigger);
            out.writeBoolean(true);
            writeBooleans(out, !fromTop, false, fromTop, false);
        });
    }

    static void writeBooleans(DataOutputStream out, boolean... values) throws IOException {
        for (boolean v : values) {
            out.writeBoolean(v);
        }
    }

    static void edgeGuard(DataOutputStream out) throws IOException {
        for (int i = 0; i < 5; i++) {
            out.writeBoolean(true);
        }
    }

    // TimedActor fields (types 1, 2, 3): loop, interval, active (runs its path and countdown).
    static void timedActor(DataOutputStream out) throws IOException {
        out.writeBoolean(true);
        out.writeShort(30);
        out.writeBoolean(true);
    }

    // PlatformTile fields (types 4, 5, 18): active, damage.
    static void platformTile(DataOutputStream out) throws IOException {
        out.writeBoolean(true);
        out.writeShort(1);
    }

    // Creature fields (types 6, 8): speed, range, cooldown, y offset.
    static void creature(DataOutputStream out) throws IOException {
        writeShorts(out, 1, 2, 2, 0);
    }

    // EventTrigger: id, how often it fires (-1 always), one target (object type, object id, action 1).
    static byte[] trigger(int id, int repeat, int type, int objectId) throws IOException {
        return trigger(id, repeat, new int[][] {{type, objectId, 1}});
    }

    // The same with several targets {object type, object id, action (1 on or fire, 2 off or reset)}.
    static byte[] trigger(int id, int repeat, int[][] targets) throws IOException {
        return bytes(out -> {
            writeShorts(out, id, repeat, targets.length);
            for (int[] t : targets) {
                writeShorts(out, t[0], t[1]);
                out.writeByte(t[2]);
            }
        });
    }

    // An enemy (Enemy) of ENEMIES[kind] standing at cell x: id, type key, not mirrored, cell,
    // heading 3 (or the given one), hp 1, loot table 1, no death trigger, visible, walk speed 1,
    // patrol 3 cells, damage 1, charge speed 2 (the charger's 4), hit box 16x16 (the charger's
    // wider), wait 20.
    static void enemy(Level l, int id, int kind, int x) throws IOException {
        enemy(l, id, kind, x, 3);
    }

    static void enemy(Level l, int id, int kind, int x, int heading) throws IOException {
        Object[] e = ENEMIES[kind];
        if (!l.enemyCodes.contains(e[2])) {
            l.enemyCodes.add((Integer) e[2]);
        }
        l.enemies.add(bytes(out -> {
            out.writeShort(id);
            out.writeInt(((String) e[0]).hashCode());
            out.writeBoolean(false);
            writeShorts(out, x, FLOOR);
            out.writeByte(heading);
            out.writeShort(1);
            out.writeInt(1);
            out.writeShort(0);
            out.writeBoolean(true);
            // The charger (kind 2) sees the hero 6 cells to either side (its hit box, built round
            // its feet), and then charges at 4 px a tick; the others' box is their 16x16 body.
            boolean charger = (Integer) e[1] == 2;
            writeShorts(out, 1, 3, 1, charger ? 4 : 2, charger ? 96 : 8, charger ? 96 : 8, 16, 0, 20);
        }));
    }

    // The bottom (in pixels) at which a placed item hangs just over the head of the hero (32 px tall,
    // its box 31) standing on the floor: StageObject.tick takes an item when the line one pixel under
    // it meets the hero's top edge (Actor2.overlaps), so walking under it takes it.
    static final int OVERHEAD = (FLOOR + 1) * 16 - 33;

    // A placed item (StageObject): int item name hash, short id, its position in pixels (setTilePos:
    // the bottom centre; here the centre of column x, and bottom y), byte mode 1, byte level (0 =
    // hidden and out of play).
    static byte[] item(String name, int id, int x, int y, int level) {
        try {
            return bytes(out -> {
                out.writeInt(name.hashCode());
                writeShorts(out, id, x * 16 + 8, y);
                out.writeByte(1);
                out.writeByte(level);
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] item(String name, int id, int x, int y) {
        return item(name, id, x, y, 1);
    }
}
