package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class ScriptRunner {


	// loading a script and waiting for the game both use state 4
	static final int	SCRIPT_LOAD_SCRIPT = 4;
	static final int	SCRIPT_WAIT_DIALOG_CLOSE = 4;
	static final int	SCRIPT_LOGIC_CMD = 3;
	static final int	SCRIPT_FREE = 5;

	static final int CMD_GO = 0x00;

	static final int CMD_STOP = 0x02;

	static final int CMD_SetValue = 0x03;

	static final int CMD_GroupMove = 0x04;

	static final int CMD_LoadMap = 0x05;

	static final int CMD_StartGame = 0x06;

	static final int CMD_Loading = 0x07;

	static final int CMD_Se = 0x08;

	static final int CMD_IniNpc = 0x09;

	static final int CMD_InitPlayerDir = 0x0a;

	static final int CMD_CreatNpc = 0x0b;

	static final int CMD_RemoveNpc = 0x0c;

	static final int CMD_SetNpcDir = 0x0d;

	static final int CMD_SetPlayerDir = 0x0e;

	static final int CMD_SetNpcSpr = 0x0f;

	static final int CMD_Battle = 0x10;

	static final int CMD_IniRole = 0x11;

	static final int CMD_Message = 0x12;

	static final int CMD_Execute = 0x13;

	static final int CMD_NpcKind = 0x14;

	static final int CMD_SetNpcPos = 0x15;

	static final int CMD_AutoGo = 0x16;

	static final int CMD_NpcIsFlag = 0x17;

	static final int CMD_SetMutiMove = 0x18;

	static final int CMD_SetBattleMap = 0x19;

	static final int CMD_AutoBattle = 0x1a;

	static final int CMD_Title = 0x1b;

	static final int CMD_SetSmAtt = 0x1c;

	static final int CMD_GetThing = 0x1d;

	static final int CMD_GetGenThing = 0x1e;

	static final int CMD_GetMoney = 0x1f;

	static final int CMD_ShowMenu = 0x20;

	static final int CMD_SetBackMp3 = 0x21;

	static final int CMD_AutoOut = 0x22;

	static final int CMD_ShowNpcHead = 0x23;

	static final int CMD_SetBattleResult = 0x24;

	static final int CMD_SetNpcAction = 0x25;

	static final int CMD_GetTarget = 0x26;

	static final int CMD_SetLzOrg = 0x27;

	static final int CMD_FIGHT2 = 0x2a;
	static final int CMD_CHANEMAG2 = 0x2b;
	static final int CMD_JIANSHE = 0x2c;


	int programCounter;
	static int state;
	static int scriptLength = 100;
	static IdPool script;
	static String scriptName;
	static String[] variableNames;
	static int variableCount;
	static int[] variableValues;
	static int lastCommandPc = 0;
	boolean needsRefresh;
	String pendingText = null;
	String textBuffer = new String("");
 	GameCanvas game;

	public ScriptRunner (GameCanvas parent) {
		game = parent;
		loadVariableNames();
	}

	void loadVariableNames () {
		DataInputStream in = null;
		try {
			in = new DataInputStream(getClass().getResourceAsStream("/script.tbd"));
			variableCount = in.readInt();
			variableNames = new String[variableCount];
			variableValues = new int[variableCount];
			for (int i = 0; i < variableCount; i++) {
				variableNames[i] = in.readUTF();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	void runScript () {
		script = new IdPool(170);

		for (int i = 0; i < variableValues.length; i++)
			variableValues[i] = 0;
		ScriptRunner.state = SCRIPT_LOGIC_CMD;
		while (ScriptRunner.state != SCRIPT_FREE) {
			step();
		}
	}

	final void step () {
		if (ScriptRunner.state == SCRIPT_LOGIC_CMD) {
			if (programCounter < script.getSize()) {
				// Each line's first char is the opcode; the rest is a comma-separated argument
				// list. The counter advances after the command, so a handler that moves
				// programCounter lands one line past where it points.
				executeCommand( (String) script.getById(programCounter));

				programCounter++;
			}
			else {
				ScriptRunner.state = SCRIPT_FREE;
				if (game.battleAfterScript) {
					game.battleScene.setupBattle(0);
				}
				script.reset();
				GraphicsUtil.printFreeMemory();
			}
		}

	}

	boolean loadScript (String name) {
		ScriptRunner.state = SCRIPT_LOAD_SCRIPT;
		programCounter = 0;
		if (name == null)
			return false;
		if (name.trim().length() <= 0)
			return false;
		ScriptRunner.scriptName = name;

		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/script" + name));
		String s = null;
		script.reset();
		try {
			while (true) {
				s = in.readUTF();
				script.add(s);
			}
		} catch (EOFException e) {
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		scriptLength = script.getSize();
		try {
			in.close();
			in = null;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		ScriptRunner.state = SCRIPT_LOGIC_CMD;
		return true;
	}

	final void executeCommand (String cmd) {
		// Lines ending in ':' are jump labels and do nothing when reached.
		if (cmd.charAt(cmd.length() - 1) == ':')
			return;
		System.out.println("ST：" + ((int) cmd.charAt(0)) + "[" + cmd.substring(1) + "]");
		lastCommandPc = programCounter;
		switch (cmd.charAt(0)) {
			case CMD_GO:
				String arg1 = getArg(cmd, 1);
				int arg2 = getIntArg(cmd, 2);

				boolean jump = evalLogic(arg1);
				// condition failed: skip forward to the label line '\1' (or '\1' + number)
				if (!jump) {
					// The scan stops on the label line itself; the ++ after executeCommand then
					// steps past it. If no label matches, programCounter reaches the end and the
					// script finishes.
					for (int i = programCounter; i < script.getSize(); i++) {
						String str = (String) script.getById(i);
						if (arg2 == 0 && str.compareTo(String.valueOf('\1')) == 0) {
							break;
						}
						if (arg2 > 0) {
							if (str.compareTo(String.valueOf('\1') + arg2) == 0) {
								break;
							}

						}
						programCounter++;

					}
				}

				break;
			case CMD_STOP:
				// Setting the counter to the size makes the next step finish the script, including
				// the battle-after-script check.
				programCounter = script.getSize();
				break;

			case CMD_SetValue:
				String[] oper = {
						"+", "-",
						"*", "/", "%"};
				String arg = cmd.substring(1, cmd.length());
				// The target variable is the text before '='. If it is not a known variable, k is
				// -1 and the setVariable calls below index variableNames[-1] and throw.
				int k = indexOfVariable(splitArg(arg, 1, "=").trim());
				int index = arg.indexOf('=');
				int arg2_ = 0;
				int x_ = -1;
				// The first operator found in the whole argument wins, searched in the order + - *
				// / %. A negative literal such as "a=-3" is therefore treated as subtraction with
				// an empty left operand.
				for (int i = 0; i < oper.length; i++) {
					arg2_ = arg.indexOf(oper[i]);
					if (arg2_ >= 0) {
						x_ = i;
						break;
					}
				}

				if (x_ >= 0) {
					String arg3 = arg.substring(index + 1, arg2_).trim();
					String arg4 = arg.substring(arg2_ + 1, arg.length()).trim();
					int value1 = 0, value2 = 0, result = 0;
					value1 = getVariableValue(arg3);
					// A variable whose value is 0 cannot be told from an unknown name, so the text
					// is then parsed as a number; an unparsable name yields 0 either way.
					if (value1 == 0) {
						value1 = parseIntSafe(arg3);
					}
					value2 = getVariableValue(arg4);
					if (value2 == 0) {
						value2 = parseIntSafe(arg4);
					}

					switch (x_) {
						case 0:

							result = value1 + value2;
							break;
						case 1:
							result = value1 - value2;

							break;
						case 2:
							result = value1 * value2;

							break;
						case 3:
							if (value2 != 0) {
								result = value1 / value2;
							}else{
								System.out.println("cmd error!");
							}
							break;
						case 4:
							// Unlike division, modulo has no zero check, so "x % 0" throws
							// ArithmeticException.
							result = value1 % value2;

							break;
					}

					setVariable(variableNames[k], result);
				}
				else {
					String arg5 = arg.substring(index + 1, arg.length()).trim();
					int value = indexOfVariable(arg5);
					if (value >= 0) {
						setVariable(variableNames[k],
									getVariableValue(arg5));
					}else {
						setVariable(variableNames[k], parseIntSafe(arg5));
					}
				}

				break;
			case CMD_GroupMove:
				String name[] = new String[10];
				String kind[] = new String[10];
				int speed[] = new int[10];
				boolean flag[] = new boolean[10];
				int tmpSpd = 0;
				// Each actor takes four arguments: name, direction, speed, flag. The list ends at
				// the first missing name, at most 10 actors.
				for (int i = 0; i < 10; i++) {
					name[i] = getArg(cmd, i * 4 + 1);
					kind[i] = getArg(cmd, i * 4 + 2);
					speed[i] = getIntArg(cmd, i * 4 + 3);
					flag[i] = getBoolArg(cmd, i * 4 + 4);
					if (name[i] == null)
						break;
					if (speed[i] > tmpSpd)
						tmpSpd = speed[i];
					ActionSlot npc = findActorByName(name[i]);

					configureActor(npc, parseDirection(kind[i].toLowerCase()), speed[i], flag[i]);
				}
				// The fastest actor becomes the leader; on a tie the first one listed wins.
				for (int i = 0; i < 10; i++) {
					if (speed[i] == tmpSpd) {
						game.leaderName = name[i];
						break;
					}
				}
				break;
			case CMD_LoadMap:
				loadScript(getArg(cmd, 1));

				// loadScript resets the counter to 0; -1 cancels the ++ that follows this command
				// so the new script starts at its first line.
				programCounter = -1;
				break;
			case CMD_StartGame:
				startGame(getArg(cmd, 1));
				break;
			case CMD_Loading:
				finishLoading();
				break;
			case CMD_Se:
				game.playSound(getArg(cmd, 1));

				break;
			case CMD_IniNpc:
				placeActors(getIntArg(cmd, 1), getIntArg(cmd, 2), getArg(cmd, 3).toLowerCase(),
							getIntArg(cmd, 4), getIntArg(cmd, 5));
				break;
			case CMD_InitPlayerDir:
				GameCanvas.hero.setDirection(parseDirection(getArg(cmd, 1).toLowerCase()));
				for (int i = 1; i < GameCanvas.party.size; i++) {
					((ActionSlot) GameCanvas.party.getById(i)).direction = GameCanvas.hero.
							direction;
				}
				break;
			case CMD_CreatNpc:
				StringBuffer sb = new StringBuffer(cmd);
				// All spaces are removed before parsing, so names and file names in this command
				// cannot contain spaces.
				for (int i = sb.length() - 1; i >= 0; i--) {
					if (sb.charAt(i) == ' ')
						sb.deleteCharAt(i);
				}
				cmd = sb.toString();

				String npcName = getArg(cmd, 1);
				int newid = getIntArg(cmd, 2);
				int dir = parseDirection(getArg(cmd, 3).toLowerCase());
				String headFile = getArg(cmd, 4);
				int living = getIntArg(cmd, 5);
				int npcX = getIntArg(cmd, 6);
				int npcY = getIntArg(cmd, 7);
				int npcSpeed = getIntArg(cmd, 8);
				int npcRadius = getIntArg(cmd, 9);
				createActor(npcName, newid, dir, npcX, npcY, headFile,
							living,
							npcSpeed, npcRadius);
				break;

			case CMD_RemoveNpc:
				removeActor(getArg(cmd, 1));
				break;
			case CMD_SetNpcDir:
				String name2 = getArg(cmd, 1);
				ActionSlot pp2 = findActorByName(name2);
				pp2.setDirection(parseDirection(getArg(cmd, 2).toLowerCase()));

				break;
			case CMD_SetPlayerDir:
				game.leaderName = GameCanvas.hero.name;
				configureActor(GameCanvas.hero, parseDirection(getArg(cmd, 1).toLowerCase()),
							   getIntArg(cmd, 2), getBoolArg(cmd, 3));
				break;
			case CMD_SetNpcSpr:
				game.leaderName = getArg(cmd, 1);
				configureActor(findActorByName(game.leaderName), parseDirection(getArg(cmd, 2).
						toLowerCase()),
							   getIntArg(cmd, 3), getBoolArg(cmd, 4));

				break;
			case CMD_Battle:
				game.battleScene.randomEncounter = false;
				int rand = getIntArg(cmd, 1);
				game.battleScene.playerPreviousLevel = getIntArg(cmd, 2);
				game.battleScene.pendingText = getArg(cmd, 3);
				game.battleScene.pendingTitle = getArg(cmd, 4);
				game.battleScene.winMessage = getArg(cmd, 5);
				game.battleScene.enemyTotal = getIntArg(cmd, 6);
				game.battleScene.fixedExp = getIntArg(cmd, 7);
				game.battleScene.targetMode = getIntArg(cmd, 8);
				game.battleScene.rawDamage = getIntArg(cmd, 9);
				game.battleScene.maxSpecial = getIntArg(cmd, 10);
				game.battleScene.turnLimit = getIntArg(cmd, 11);
				game.battleScene.skillChance = getIntArg(cmd, 12);
				// Skill ids start at argument 13 and run until the first id that is 0 or missing.
				// They are read only when skillChance is positive; otherwise enemySkillIds keeps
				// its previous value.
				if (game.battleScene.skillChance > 0) {
					int k_skill = 0;
					boolean flag_skill = true;
					while (flag_skill) {
						if (getIntArg(cmd, k_skill + 13) > 0) {
							k_skill++;
						}
						else {
							flag_skill = false;
						}
					}
					game.battleScene.enemySkillIds = new int[k_skill];
					for (int i = 0; i < k_skill; i++) {
						game.battleScene.enemySkillIds[i] = getIntArg(cmd, i + 13);
					}
				}

				game.battleScene.setupBattle(rand);
				break;

			case CMD_IniRole:
				String arg21 = getArg(cmd, 1);
				String arg22 = getArg(cmd, 2);
				int arg23 = getIntArg(cmd, 3);
				String arg24 = getArg(cmd, 4);
				boolean arg25 = getBoolArg(cmd, 5);
				setRole(arg21, arg22, arg23, arg24, arg25);

				break;
			case CMD_Message:
				String arg31 = getArg(cmd, 1);
				int arg32 = getIntArg(cmd, 2);
				boolean arg33 = getBoolArg(cmd, 3);
				boolean arg34 = getBoolArg(cmd, 4);
				boolean arg35 = getBoolArg(cmd, 5);
				showMessageFlagged(arg31, arg32, arg33, arg34, arg35);
				break;
			case CMD_Execute:
				ActionSlot p = findActorByName(getArg(cmd, 1));
				p.direction = -1;

				p.animIndex = 0;
				p.moving = false;

				p.facing = ( (byte) getIntArg(cmd, 2));

				game.encounterStep = getIntArg(cmd, 3);
				setState(SCRIPT_WAIT_DIALOG_CLOSE);

				break;
			case CMD_NpcKind:
				String name9 = getArg(cmd, 1);
				int k9 = getIntArg(cmd, 2);
				ActionSlot pp9 = findActorByName(name9);
				pp9.kind = ( (byte) k9);
				break;
			case CMD_SetNpcPos:
				String name10 = getArg(cmd, 1);
				int flag10 = getIntArg(cmd, 2);
				ActionSlot pp = findActorByName(name10);

				pp.timer = flag10;
				if (pp.timer > 0)
					pp.running = true;
				else
					pp.running = false;
				pp.delay = getIntArg(cmd, 3);
				break;
			case CMD_AutoGo:
				addKeys(getBoolArg(cmd, 1), getIntArg(cmd, 2), getBoolArg(cmd, 3));

				break;
			case CMD_NpcIsFlag:
				String name11 = getArg(cmd, 1);

				boolean isFlag = getBoolArg(cmd, 2);
				ActionSlot pp11 = findActorByName(name11);
				pp11.flagged = isFlag;
				break;
			case CMD_SetMutiMove:
				String name3[] = new String[10];
				String kind3[] = new String[10];

				for (int i = 0; i < 10; i++) {
					name3[i] = getArg(cmd, i * 2 + 1);
					kind3[i] = getArg(cmd, i * 2 + 2);
					if (name3[i] == null)
						break;
					ActionSlot npc3 = findActorByName(name3[i]);
					npc3.setDirection(parseDirection(kind3[i].toLowerCase()));

				}
				break;
			case CMD_SetBattleMap:
				game.battleScene.backgroundName = getArg(cmd, 1);
				break;
			case CMD_AutoBattle:
				GameCanvas.forceRefresh = getBoolArg(cmd, 1);
				game.resultValue = getIntArg(cmd, 2);
				game.refresh();
				break;
			case CMD_Title:
				game.title = getArg(cmd, 1);
				int titles = 0;
				boolean flagTitle = true;
				while (flagTitle) {

					// Title lines start at argument 2 and end at the first missing or empty
					// argument.
					if ( (getArg(cmd, titles + 2) != null)
								  && (!getArg(cmd, titles + 2).equals(""))) {
						titles++;
					}
					else {
						flagTitle = false;
					}
				}
				game.titleLines = new String[titles];
				for (int i = 0; i < titles; i++)
				{
					game.titleLines[i] = getArg(cmd, i + 2);
				}
				game.layoutTitle();
				break;
			case CMD_SetSmAtt:
				learnSkill( ( (byte) getIntArg(cmd, 1)),
						   ( (byte) getIntArg(cmd, 2)), getBoolArg(cmd, 3));
				break;
			case CMD_GetThing:
				int unit = getIntArg(cmd, 1);
				int cnt = getIntArg(cmd, 2);
				boolean para1 = getBoolArg(cmd, 3);
				if (unit > 0) {
					addCollectible(unit, cnt, para1);
				}
				else {
					addPlayerItem(unit, para1);
				}

				break;
			case CMD_GetGenThing:
				addItem(getIntArg(cmd, 1), getIntArg(cmd, 2), getBoolArg(cmd, 3));
				break;
			case CMD_GetMoney:
				addMoney(getIntArg(cmd, 1), getBoolArg(cmd, 2));
				break;
			case CMD_ShowMenu:
				game.menu.menuX = getIntArg(cmd, 1);
				game.menu.menuY = getIntArg(cmd, 2);
				game.menu.open();
				break;
			case CMD_SetBackMp3:
				String mp3 = getArg(cmd, 1);

				// The fade runs only when the name changes and at least one map has been loaded.
				if (!mp3.equals(GameCanvas.mapName)) {
					GameCanvas.mapName = mp3;
					if (GameCanvas.loadedMaps > 0)
						game.fade(1);

				}
				mp3 = null;


				break;
			case CMD_AutoOut:
				int speed4 = getIntArg(cmd, 1);
				// A non-positive delay falls back to 1000.
				if (speed4 <= 0)
					speed4 = 1000;

				showMessage("", speed4, false, false);

				break;
			case CMD_ShowNpcHead:
				String name5 = getArg(cmd, 1);
				boolean x5 = getBoolArg(cmd, 2);
				boolean y5 = getBoolArg(cmd, 3);
				boolean flag5 = getBoolArg(cmd, 4);
				setActorActive(name5, x5, y5, flag5);
				break;
			case CMD_SetBattleResult:
				int num = 0;
				boolean flag6 = true;
				// Enemy ids run from argument 1 until the first id that is 0 or missing; an empty
				// list gives a zero-length pool.
				while (flag6) {
					if (getIntArg(cmd, num + 1) > 0) {
						num++;
					}
					else {
						flag6 = false;
					}
				}
				game.battleScene.enemyPool = new int[num];
				for (int i = 0; i < num; i++) {
					game.battleScene.enemyPool[i] = getIntArg(cmd, i + 1);
				}
				break;
			case CMD_SetNpcAction:
				if (getBoolArg(cmd, 1))
					GameCanvas.hero.kind = 4;
				else
					GameCanvas.hero.kind = 0;
				break;
			case CMD_GetTarget :

				game.map.lastEvent = getIntArg(cmd, 1);
				game.eventPending = true;
				break;
			case CMD_SetLzOrg:
				boolean isFollow = true;
				if (isFollow) {
					game.viewX = getIntArg(cmd, 1);
					game.viewY = getIntArg(cmd, 2);
				}

				isFollow = false;
				break;

			case CMD_SetBackMp3_2:
				String mp32 = getArg(cmd, 1);
				if (mp32 != null) {

					GameCanvas.pendingBgm = null;
					GameCanvas.pendingBgm = mp32;
				}

				break;
			case CMD_SetSaveNum_2:
				String para2 = getArg(cmd, 1);
				if (para2 != null) {

				}
				break;
			case CMD_FIGHT2:
				GameCanvas.autoRun = getBoolArg(cmd, 1);
				break;
			case CMD_CHANEMAG2:
				game.setMapId(getIntArg(cmd, 1));
				break;
			case CMD_JIANSHE:
				System.out.println("aaaaaaaaaaaaaaaa");
				repeatStep(getIntArg(cmd, 1), getIntArg(cmd, 2));
				break;
			case 0x2d:
				keepOnlyActor(getIntArg(cmd, 1));
				break;
			case 0x2e:
				setTarget(getIntArg(cmd, 1), getIntArg(cmd, 2), getIntArg(cmd, 3));
				break;
			case 0x2f:
				// Copies partyStats columns 6 and 7 into columns 0 and 1 for every party member.
				for (int i = 0; i < GameCanvas.party.getSize(); i++) {
					GameCanvas.partyStats[i][0] = GameCanvas.partyStats[i][6];
					GameCanvas.partyStats[i][1] = GameCanvas.partyStats[i][7];
				}
				break;
			case 0x30:

				// The result of randomInt is discarded.
				GraphicsUtil.randomInt(getIntArg(cmd, 1), getIntArg(cmd, 2));
				break;
			case 0x31:
				game.map.setTile(getIntArg(cmd, 1), getIntArg(cmd, 2), getBoolArg(cmd, 3));
				break;
			case 0x32:
				game.saveGame();
				break;
			case 0x33:
				game.openTitle();
				GameCanvas.previousState = 18;
				break;

			case 0x35:
				if (GameCanvas.currentDialog != null) {
					GameCanvas.currentDialog.close();
					GameCanvas.currentDialog = null;
				}
				break;
			case CMD_GetTarget1:
				game.clearAll();
				break;
			case 0x37:
				game.waitFrames = getIntArg(cmd, 1);
				game.waiting = true;
				break;
			case 0x38:
				game.effectOn = getBoolArg(cmd, 1);
				game.effectX = getIntArg(cmd, 2);
				game.effectY = getIntArg(cmd, 3);
				break;
			case 0x39:
				// The portrait is loaded only once; later commands keep the first image and change
				// only its position.
				if (game.portrait == null)
					game.portrait = GameCanvas.loadHead(getArg(cmd, 1),1);
				game.portraitX = getIntArg(cmd, 2);
				game.autoClose = getBoolArg(cmd, 3);
				game.portraitY = 0;

				GameCanvas.previousState = GameCanvas.gameState;

				GameCanvas.gameState = 13;
				setState(SCRIPT_WAIT_DIALOG_CLOSE);
				break;
			case 0x3a:
				game.lockInput = getBoolArg(cmd, 1);
				break;
			case 0x3b:
				GameCanvas.cameraMode = getIntArg(cmd, 1);
				break;
			case 0x3c:
				findActorByName(getArg(cmd, 1)).speed = getIntArg(cmd, 2);
				break;
			case 0x3d:
				game.bgmLoop = getBoolArg(cmd, 1);
				game.bgmVolume = getIntArg( cmd, 2);
				break;
			case 0x3e:
				game.seLoop = getBoolArg(cmd, 1);
				game.bgmVolume = getIntArg( cmd, 2);
				break;
			case 0x3f:
				game.faceVisible = getBoolArg(cmd, 1);
				break;


			case 0x40:
				game.endMessage();
				break;
			case 0x41:
				game.dialogOn = getBoolArg(cmd, 1);
				break;
			case 0x42:
				game.moveHero(getIntArg(cmd,1));
				break;
			case 0x43:
				System.out.println(GameCanvas.party.getSize() + "]]]]]]]");
				setVariable("sprNum", GameCanvas.party.getSize());
				break;

		}
	}

	/**
	 * Letters u/r/l/d and digits 0–3 map to directions 0, 3, 2, 1. Note that "1" gives 3 and "3"
	 * gives 1. Digits 4–8 pass through unchanged, and any other input gives 1.
	 */
	int parseDirection (String s) {
		int d = 1;
		if (s.compareTo("u") == 0 || s.compareTo("0") == 0)
			d = 0;
		else if (s.compareTo("r") == 0 || s.compareTo("1") == 0)
			d = 3;
		else if (s.compareTo("l") == 0 || s.compareTo("2") == 0)
			d = 2;
		else if (s.compareTo("d") == 0 || s.compareTo("3") == 0)
			d = 1;
		else if (s.compareTo("4") == 0)
			d = 4;
		else if (s.compareTo("5") == 0)
			d = 5;
		else if (s.compareTo("6") == 0)
			d = 6;
		else if (s.compareTo("7") == 0)
			d = 7;
		else if (s.compareTo("8") == 0)
			d = 8;
		return d;
	}

	/**
	 * Supports a single comparison "lhs op rhs". Operators are searched in the order < = > ! ] [,
	 * where ] means >= and [ means <=. The first operator found wins, so "a!=3" splits at '=' with
	 * lhs "a!" and tests equality.
	 */
	final boolean evalCondition (String c) {
		String s1, s2;
		s1 = "";
		s2 = "";
		int x = 0;
		String[] oper = {
				"<", "=", ">",
				"!", "]", "["
		};
		int y = 0;
		int index = 0;
		for (int i = 0; i < oper.length; i++) {
			index = c.indexOf(oper[i]);
			if (index >= 0) {
				y = i;
				break;
			}
		}
		// No operator means the condition is false.
		if (index < 0) {
			return false;
		}
		s1 = c.substring(0, index);

		int value1 = 1;
		int value2 = 0;
		s2 = c.substring(index + 1, c.length());
		// The left side is always a variable lookup, so a literal left operand evaluates to 0. The
		// right side falls back to a parsed number when the lookup gives 0.
		value1 = getVariableValue(s1);
		value2 = getVariableValue(s2);
		if (getVariableValue(s2) == 0)  {
			value2 = parseIntSafe(c.substring(index + 1, c.length()));

		}
		switch (y) {
			case 0:
				return value1 < value2;

			case 1:
				return value1 == value2;

			case 2:

				return value1 > value2;
			case 3:
				return value1 != value2;

			case 4:

				return value1 >= value2;
			case 5:
				return value1 <= value2;

		}

		return true;
	}

	final boolean evalLogic (String expr) {
		int index1 = expr.indexOf("&&");
		int index2 = expr.indexOf("||");

		String cond1 = "";
		String cond2 = "";

		// Only one && or || is split. If both are present, the || split overwrites the && split,
		// but && is still the one applied. An operator at position 0 is not recognised.
		if (index1 > 0) {
			cond1 = expr.substring(0, index1).trim();
			cond2 = expr.substring(index1 + 2, expr.length()).trim();
		}
		if (index2 > 0) {
			cond1 = expr.substring(0, index2).trim();
			cond2 = expr.substring(index2 + 2, expr.length()).trim();
		}

		if (index1 > 0) {
			return evalCondition(cond1) && evalCondition(cond2);
		}else if (index2 > 0) {
			return evalCondition(cond1) || evalCondition(cond2);
		}

		return evalCondition(expr);
	}

	/**
	 * The name comparison is case-insensitive; -1 means not found. A null entry in variableNames
	 * is logged and skipped.
	 */
	final static int indexOfVariable (String name) {
		for (int i = 0; i < variableCount; i++) {
			try {
				if (variableNames[i].toLowerCase().toString().compareTo(name.toLowerCase()) != 0) {
					continue;
				}
				return i;
			} catch (Exception e) {
				System.out.println("vName");
			}
		}
		return -1;
	}

	/**
	 * An unknown name returns 0, the same as a variable holding 0.
	 */
	static int getVariableValue (String name) {
		for (int i = 0; i < variableCount; i++) {

			if (variableNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0)  {
				return variableValues[i];
			}
		}
		return 0;
	}


	/**
	 * index is 1-based. The appended comma makes the last argument end in a divider like the
	 * others. An empty argument string or an out-of-range index gives null.
	 */
	final String getArg (String line, int index) {
		try {

			String argstring = line.substring(1, line.length()).trim();

			if (argstring.length() <= 0) {
				return null;
			}

			argstring = argstring + ",";

			return splitArg(argstring, index, ",");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Only "true" in any letter case counts as true; a missing argument gives false.
	 */
	final boolean getBoolArg (String expr, int index) {
		try {

			String arg = getArg(expr, index).toLowerCase();
			if (arg.compareTo("true") == 0) {
				return true;
			}

		} catch (Exception e) {}

		return false;
	}

	/**
	 * A known variable name returns the variable's value. Otherwise the untrimmed argument is
	 * parsed, so " 5" parses to 0. Missing or unparsable input also gives 0.
	 */
	final int getIntArg (String expr, int index) {
		try {
			String arg = getArg(expr, index).trim();

			if (indexOfVariable(arg) >= 0) {
				return getVariableValue(arg);
			}else {

				int x = parseIntSafe(getArg(expr, index));

				return x;
			}

		} catch (Exception e) {}

		return 0;
	}

	/**
	 * An unknown name makes the index -1, and the assignment is silently dropped.
	 */
	static void setVariable (String name, int value) {
		try {
			variableValues[indexOfVariable(name)] = value;
		} catch (Exception e) {
		}
	}

	void pushStatus () {

		setVariable("money", (game.money));
		setVariable("keyNum", (game.keyCount));
		setVariable("sms", (GameCanvas.smsEnabled ? 1 : 0));
		setVariable("type", (0));
		setVariable("jixing", (0));
	}

	void setState (int newstate) {
		ScriptRunner.state = newstate;

	}

	/**
	 * Returns the junkcount-th field, counting from 1, between dividers. Example: splitArg("a,b,",
	 * 2, ",") gives "b". A count of 0 or less, or a start past the end, gives null.
	 */
	static String splitArg (String devstr, int junkcount, String dividor) {
		int tmpcount = junkcount;
		if (tmpcount <= 0)
			return null;
		int eqindex = 0;
		int stindex = 0;
		for (int i = 0; i < tmpcount; i++) {
			if (i == 0)
				stindex = eqindex;
			else
				stindex = eqindex + dividor.length();

			if (stindex >= devstr.length())
				return null;
			eqindex = devstr.indexOf(dividor, stindex);

		}
		if (eqindex == -1) {
			return devstr.substring(stindex);
		}
		else
			return devstr.substring(stindex, eqindex);
	}

	/**
	 * Integer.valueOf accepts no surrounding spaces. Null or bad text gives 0.
	 */
	static int parseIntSafe (String str) {
		try {
			return Integer.valueOf(str);
		} catch (Exception e) {
		}
		return 0;
	}

	void startGame (String scriptName) {
		GameCanvas.gameState = 2;
		game.resetScene();
		GameCanvas.autoRun = false;

		if (GameCanvas.hero != null) {
			GameCanvas.hero.visible = 1;

		}
		game.nextScript = scriptName;
		GameCanvas.menuTick = 0;

	}

	void finishLoading () {

		// When needsRefresh is set, the hero, followers and trail are reset to the saved spawn
		// position, and the flag is cleared so this runs once.
		if (needsRefresh) {

			needsRefresh = false;
			GameCanvas.savedHeroX = game.startX;
			GameCanvas.savedHeroY = game.startY;
			game.prevX = game.spawnX;
			game.prevY = game.spawnY;

			GameCanvas.hero.x = game.heroX;
			GameCanvas.hero.y = game.heroY;
			GameCanvas.hero.direction = game.heroDirection;
			for (int i = 1; i < GameCanvas.party.getSize(); i++) {
				ActionSlot mov = (ActionSlot) GameCanvas.party.getById(i);
				mov.x = GameCanvas.hero.x;
				mov.y = GameCanvas.hero.y;
				mov.direction = GameCanvas.hero.direction;
			}
			for (int i = 0; i < game.followPositions.length; i++) {
				game.followPositions[i][0] = GameCanvas.hero.x;
				game.followPositions[i][1] = GameCanvas.hero.y;
				game.followPositions[i][2] = GameCanvas.hero.direction;
			}

		}
		GameCanvas.menuTick = 0;

		GameCanvas.gameState = 18;

	}

	void placeActors (int x, int y, String direction, int createYaTop, int createYaLeft) {

		for (int i = 0; i < GameCanvas.party.getSize(); i++) {
			ActionSlot mov = (ActionSlot) GameCanvas.party.getById(i);
			// The last two arguments are pixel offsets added to the tile position, e.g. tile 3
			// with a 16-pixel width and offset 4 gives x = 52. Every party member gets the same
			// spot.
			mov.x = x * game.map.tileWidth + createYaTop;
			mov.y = y * game.map.tileHeight + createYaLeft;
			mov.direction = (byte) parseDirection(direction);

		}
		// The trail is filled from the hero, so the hero must be party member 0 for it to match
		// the new spot.
		for (int i = 0; i < game.followPositions.length; i++) {
			game.followPositions[i][0] = GameCanvas.hero.x;
			game.followPositions[i][1] = GameCanvas.hero.y;
			game.followPositions[i][2] = GameCanvas.hero.direction;
		}
		game.updateTiles();
		game.map.dirty = true;
	}

	void setRole (String participant, String content, int head, String headFile, boolean isBattle) {
		String heads[] = {
				"rolehead0", "head0"};
		String heads1[] = {
				"head0", "head1", "head2", "head3", "head4", "head5", "head6", "head7"};
		String heads2[] = {
				"otherRole1", "otherRole2"};

		game.roleOffset = 0;

		game.roleIndex = 0;
		game.roleAnim = 0;
		game.roleReady = false;
		game.roleName = participant;
		// Text is wrapped at width 205. A headFile overrides the per-name portrait lookup; a name
		// that matches no case leaves roleSprite unchanged.
		GameCanvas.roleText = GameCanvas.splitField(content, 205);

		if (headFile != null) {
			game.roleSprite = GameCanvas.loadHead(headFile,1);

			game.roleMode = 4;
		}else {
			if (participant.equals("黑毛")) {
				game.roleSprite = GameCanvas.loadHead(heads[head],1);
			}else if (participant.equals("？？？") || (participant.equals("红孩儿"))) {
				game.roleSprite = GameCanvas.loadHead(heads2[0],1);
			}else if (participant.equals("神秘女子") || participant.equals("紫霞")) {
				game.roleSprite = GameCanvas.loadHead(heads2[1],1);
			}else if (participant.equals("老猴王")) {
				game.roleSprite = GameCanvas.loadHead(heads1[0],1);
			}else if (participant.equals("白吃")) {
				game.roleSprite = GameCanvas.loadHead(heads1[1],1);
			}else if (participant.equals("？？")||participant.equals("桃仙")) {
				game.roleSprite = GameCanvas.loadHead(heads1[2],1);
			}else if (participant.equals("银角大王")) {
				game.roleSprite = GameCanvas.loadHead(heads1[3],1);
			}else if (participant.equals("金角大王")) {
				game.roleSprite = GameCanvas.loadHead(heads1[4],1);
			}else if (participant.equals("青霞")) {
				game.roleSprite = GameCanvas.loadHead(heads1[5],1);
			}else if (participant.equals("老道")) {
				game.roleSprite = GameCanvas.loadHead(heads1[6],1);
			}else if (participant.equals("孙猴子") || participant.equals("孙悟空")) {
				game.roleSprite = GameCanvas.loadHead(heads1[7], 1);
			}
		}

		if (!isBattle) {
			GameCanvas.gameState = 10;
		}else {
			GameCanvas.gameState = 15;
			BattleScene.state = 14;

		}

		game.roleChanged = true;
		setState(SCRIPT_WAIT_DIALOG_CLOSE);
	}

	void showMessage (String txt, int autoOut, boolean checkirDetroy, boolean isExecute) {
		GameCanvas.previousState = GameCanvas.gameState;
		game.messageTime = autoOut;
		game.messageCount = 0;
		game.autoClose = isExecute;
		GameCanvas.messageText = GameCanvas.splitField(txt, 200);
		game.messageWindow = new MenuList(null,
									   GameCanvas.messageText, 8,
									   (320 - (GameCanvas.messageText.length * 17)) / 2, GameCanvas.messageText.length,
										1, GameCanvas.screenHeight - 32);

		if (autoOut == 0)
			game.messageWindow.centered = true;
		game.messageWindow.closeOnKey = checkirDetroy;
		game.messageWindow.bordered = false;
		game.messageWindow.visible = true;
		game.messageWindow.layout();
		game.messageWindow.show();
		game.messageWindow.refresh();
		GameCanvas.gameState = 11;
		setState(SCRIPT_WAIT_DIALOG_CLOSE);

	}
	void showMessageFlagged (String txt, int autoOut, boolean checkirDetroy, boolean manualEx,
				   boolean manual) {
		GameCanvas.previousState = GameCanvas.gameState;
		game.messageTime = autoOut;
		game.messageCount = 0;
		game.autoClose = false;
		GameCanvas.skipWait = manual;
		GameCanvas.messageText = GameCanvas.splitField(txt, 200);
		game.messageWindow = new MenuList(null,
									   GameCanvas.messageText, 8,
									   (320 - (GameCanvas.messageText.length * 17)) / 2, GameCanvas.messageText.length,
										1, GameCanvas.screenHeight - 32);

		if (autoOut == 0)
			game.messageWindow.centered = true;
		game.messageWindow.closeOnKey = checkirDetroy;
		game.messageWindow.bordered = false;
		game.messageWindow.visible = true;
		game.messageWindow.layout();
		game.messageWindow.show();
		game.messageWindow.refresh();
		GameCanvas.gameState = 11;
		setState(SCRIPT_WAIT_DIALOG_CLOSE);


	}



	void configureActor (ActionSlot mov, int direction, int steps, boolean isMove) {

		mov.group = (byte) direction;
		mov.animFrame = 0;
		// Integer division. Example: 2 steps with tileWidth 16 and speed 4 gives 8. A speed of 0
		// throws.
		mov.stepSize = (steps * game.map.tileWidth) / mov.speed;
		mov.enabled = true;

		mov.flagged = isMove;
		setState(SCRIPT_WAIT_DIALOG_CLOSE);

	}


	void addMoney (int money, boolean isMessage) {
		game.money += money;

		setVariable("money", game.money);
		if (isMessage)
			showMessage("得到：" + String.valueOf(money) + " 两", 1000, true, false);

	}

	void addKeys (boolean isMessage, int add, boolean isKey) {
		if (!isMessage) {
			game.keyCount -= add;
		}else
			game.keyCount += add;
		setVariable("keyNum", game.keyCount);

		if (isKey) {
			if (isMessage)
				showMessage("得到：" + String.valueOf(add) + "把钥匙", 1000, true, false);
			else {
				showMessage("失去：" + String.valueOf(add) + "把钥匙", 1000, true, false);
			}
		}
	}

	ActionSlot createActor (String name, int slot, int dirStr, int x, int y,
				   String headFile, int itemType, int speed, int clip) {
		setState(SCRIPT_WAIT_DIALOG_CLOSE);
		ActionSlot mov;


		mov = new ActionSlot(slot);

		// Values 0–3 are plain facings. Higher values are passed to setFace, with direction set to
		// -1.
		if (dirStr < 4) {
			mov.direction = (byte) dirStr;
		}
		else {
			mov.setFace(dirStr);
			mov.direction = -1;
		}

		mov.name = name;

		if (headFile != null && !headFile.equals(""))
			mov.label = headFile;
		// The speed and clip parameters are added as pixel offsets here, not used as speed or
		// radius.
		mov.x = x * game.map.tileWidth + speed;
		mov.y = y * game.map.tileHeight + clip;
		mov.kind = ( (byte) itemType);


		if (mov.kind == 1 || mov.kind == 6 || mov.kind == 9 || mov.kind == 10) {
			mov.homeX = mov.x;
			mov.homeY = mov.y;
		}
		if (mov.kind == 6 || mov.kind == 9 || mov.kind
				== 10 ) {


			mov.radius = 20;
			mov.speed = 2;
		}
		if (mov.kind == 1) {
			mov.radius = 20;
			mov.speed = 6;
		}
		// When the new actor overlaps the hero's spawn, it is pushed one tile down; if that spot
		// is not blocked, it moves two tiles up instead. The else-if branches test the same
		// position and so never run.
		if(needsRefresh){
			if (mov.overlaps(game.heroX, game.heroY, GameCanvas.hero.bounds.width, GameCanvas.hero.bounds.height)) {
			 mov.y += game.map.tileHeight;
			 if (!game.isBlocked(mov))
				 mov.y -= game.map.tileHeight * 2;
			 else if (!game.isBlocked(mov))
				 mov.x += game.map.tileWidth;
			 else if (!game.isBlocked(mov))
				 mov.x -= game.map.tileWidth * 2;
		 }
		}
		GameCanvas.allActors.add(mov);
		// poolIndex holds the position at insertion time; later removals from allActors do not
		// update it.
		mov.poolIndex = GameCanvas.allActors.size - 1;


		// Kind 0 also joins the party.
		if (itemType == 0) {
			GameCanvas.party.add(mov);
		}
		setState(SCRIPT_LOGIC_CMD);
		return mov;
	}

	void removeActor (String name) {

		game.partyChanged = false;
		// Index 0 is never checked or removed. After a removal, i is not stepped back, so the
		// entry that moves into slot i is skipped.
		for (int i = 1; i < GameCanvas.allActors.size; i++) {
			ActionSlot m1 = (ActionSlot) GameCanvas.allActors.getById(i);
			if (m1.name.equals(name)) {
				GameCanvas.allActors.removeById(i);
				// keep the shared resources while another actor still uses this id
				for (int j = 1; j < GameCanvas.allActors.size; j++) {
					ActionSlot m = (ActionSlot) GameCanvas.allActors.getById(j);
					if (m1.id == m.id)
						return;
				}
				GameCanvas.flagMap.remove(ActionSlot.idNames[m1.id]);
				m1.remove();
			}
			m1 = null;
		}
	}

	void learnSkill (byte magicId, byte statType, boolean isMessage) {
		game.battleScene.addSkill(magicId, statType);
		if (isMessage) {
			showMessageFlagged("" + findActorById(magicId).name + "领悟了新技能 ：" +
							   "#" + SpriteEffect.skillNames[statType] + "^",
							   0, true, false, false);

		}
	}

	void addItem (int id, int num, boolean isMessage) {
		game.itemCounts[id] += num;
		if (isMessage) {
			showMessage("得到：" + num + "枚" + GameCanvas.itemUnits[id],
							   0, true, false);
		}
	}

	void addCollectible (int id, int num, boolean isMessage) {
		if (id >= 0 && id < GameCanvas.items.length) {
			// A count that would reach 20 or more is set to num instead of being capped.
			if (GameCanvas.items[id] < 20 - num)
				GameCanvas.items[id] += num;
			else
				GameCanvas.items[id] = num;
			// Item 41 also sets the "eye" variable to 2. This throws if "eye" is not a variable.
			if (id == 41) {
				variableValues[indexOfVariable("eye")] = 2;
			}
			if (isMessage) {
				showMessageFlagged(
						"得到：#" + GameCanvas.itemNames[id] +
						"^", 0, true, false, false);
			}
		}
	}
	void setTarget(int idx, int type, int property) {
		game.targetX = idx;
		game.targetY = type;
		game.targetZ = property;
		GameCanvas.gameState = 23;
		setState(SCRIPT_WAIT_DIALOG_CLOSE);
	}
	void addPlayerItem (int attr, boolean isMessage) {
		int id = 0;

		// Every negative attr maps to item 0. The count does not grow beyond 20.
		switch (attr) {
			case -1:
				id = 0;
				break;
			case -2:
				id = 0;
				break;
			case -3:
				id = 0;
				break;
		}

		if (id >= 0 && id < GameCanvas.items.length) {
			int A = 1;
			if (GameCanvas.items[id] < 20)
				GameCanvas.items[id] += A;
			if (isMessage) {
				showMessage("得到：" + GameCanvas.itemNames[id],
							1000, true, false);
			}
		}
	}

	int findActorIndex (String name, int creatNumber) {
		IdPool pool = GameCanvas.allActors;
		// A creatNumber of 0 searches the party; any other value searches all actors. The index
		// returned belongs to the list that was searched.
		if (creatNumber == 0)
			pool = GameCanvas.party;

		for (int i = 0; i < pool.getSize(); i++) {
			ActionSlot m = (ActionSlot) pool.getById(i);

			if (name.equals(m.name)) {
				m = null;
				pool = null;
				return i;
			}
		}
		pool = null;
		return -1;
	}

	ActionSlot findActorById (int id) {
		try {
			if (id < 0)
				return null;

			for (int i = 0; i < GameCanvas.allActors.getSize(); i++) {
				if ( ( (ActionSlot) GameCanvas.allActors.getById(i)).id == id) {
					return (ActionSlot) GameCanvas.allActors.getById(i);
				}
			}

		} catch (Exception e) {
		}
		return null;
	}

	ActionSlot findActorByName (String name  ) {
		if (name == null)
			return null;
		for (int i = 0; i < GameCanvas.allActors.getSize(); i++) {

			if ( ( (ActionSlot) GameCanvas.allActors.getById(i)).name.equals(name)) {
				return (ActionSlot) GameCanvas.allActors.getById(i);

			}
		}
		return null;
	}




	void rebuildActorIds () {

		game.actorIds = null;
		game.actorIds = new int[GameCanvas.party.size];
		game.actorNames = null;
		game.actorNames = new String[GameCanvas.party.size];
		for (int i = 0; i < GameCanvas.party.size; i++) {
			ActionSlot m = (ActionSlot) GameCanvas.party.getById(i);

			game.actorIds[i] = m.id;

			game.actorNames[i] = m.name;
		}

	}

	void setActorActive (String name, boolean drawLight, boolean isShow, boolean needsMove) {
		if (drawLight) {
			int index = findActorIndex(name, 1);

			if (index < 0) {
				System.out.println("该npc不存在");
				return;
			}

			// The index comes from allActors and is used on allActors, which is consistent. The
			// actor is added to the party even if it is already in it.
			ActionSlot mov = (ActionSlot) GameCanvas.allActors.getById(index);
			mov.kind = 0;
			GameCanvas.party.add(mov);
			mov = null;
		}else {
			int index = findActorIndex(name, 0);
			if (index < 0)
				return;

			GameCanvas.party.removeById(index);

			int index2 = findActorIndex(name, 1);
			((ActionSlot) GameCanvas.allActors.getById(index2)).kind=2;
			((ActionSlot) GameCanvas.allActors.getById(index2)).movable = false;
		}
		rebuildActorIds();

		if (!isShow) {
			for (int i = 1; i < GameCanvas.party.getSize(); i++) {
				ActionSlot mov = (ActionSlot) GameCanvas.party.getById(i);

				// Follower i is placed from trail entry i*4, so the trail must hold at least
				// 4*(party size - 1) + 1 entries.
				mov.x = game.followPositions[i * 4][0];
				mov.y = game.followPositions[i * 4][1];
				mov.direction = ( (byte) game.followPositions[i * 4][2]);
			}
		}
		if (needsMove) {
		   // The whole trail is collapsed onto the hero's owner position.
		   for (int i = game.followPositions.length - 1; i > 0; i--) {
			game.followPositions[i][0] = GameCanvas.hero.ownerX;
			game.followPositions[i][1] = GameCanvas.hero.ownerY;
		   }
		   game.followPositions[0][0] = GameCanvas.hero.ownerX;
		   game.followPositions[0][1] = GameCanvas.hero.ownerY;

		}
	}

	void repeatStep (int dir, int times) {
		for (int i = 0; i < times; i++)
			game.moveHero(dir);
	}

	void keepOnlyActor (int id) {
		int size = GameCanvas.party.size;
		int[] partyTemp = new int[size];
		int temp = 0;
		// The member whose id matches is moved to slot 0, and the previous leader takes that
		// member's old slot. If no id matches, slot 0 stays 0.
		for (int i = 0; i < size; i++) {
			ActionSlot mov = (ActionSlot) GameCanvas.party.getById(i);
			if (i == 0) {
				temp = mov.id;
				continue;
			}

			if (mov.id == id) {
				partyTemp[0] = mov.id;
				partyTemp[i] = temp;
			}
			else {
				partyTemp[i] = mov.id;
			}
			mov = null;
		}

		GameCanvas.party.reset();
		for (int i = 0; i < size; i++) {
			// Actors are added again by id, so every actor sharing an id is added, once for each
			// slot holding that id.
			for (int j = 0; j < GameCanvas.allActors.size; j++) {
				ActionSlot mov = (ActionSlot) GameCanvas.allActors.getById(j);

				if (partyTemp[i] == mov.id)
					GameCanvas.party.add(mov);
				mov = null;
			}
		}
		rebuildActorIds();


	}


	static final int CMD_GetTarget1 = 0x36;
	static final int CMD_SetBackMp3_2 = 0x28;
	static final int CMD_SetSaveNum_2 = 0x29;
	
}
