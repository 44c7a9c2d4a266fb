/*
 * Runs the game's event scripts. Each script is a resource of UTF strings read into a pool, one
 * string per line. In each line, the first character is a command code and the rest holds
 * comma-separated arguments. step executes one line at programCounter, but only while the shared
 * static state is SCRIPT_LOGIC_CMD. Commands that open a dialog, start a walk, show a picture or
 * pan the view set the state to 4, and step executes nothing until the state is changed back.
 * Integer variables named in script.tbd live in static parallel arrays: GO conditions and SetValue
 * arithmetic read them, and item, money and status helpers write them. Most commands write
 * directly into GameCanvas, BattleScene and actor fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One runner per GameCanvas. programCounter and the loading flag belong to the instance, while the
 * script pool, the variables and the run state are static and shared.
 */
public class ScriptRunner {


	// loading a script and waiting for the game both use state 4
	static final int	SCRIPT_LOAD_SCRIPT = 4;
	static final int	SCRIPT_WAIT_DIALOG_CLOSE = 4;
	/**
	 * step runs a command only in this state.
	 */
	static final int	SCRIPT_LOGIC_CMD = 3;
	/**
	 * step sets this state once programCounter passes the last line, and runScript's loop exits on
	 * it.
	 */
	static final int	SCRIPT_FREE = 5;

	/**
	 * Each code is compared with the first character of a script line. Code 0x01 has no case, so
	 * lines that start with it do nothing and act as jump labels for GO.
	 */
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

	/**
	 * Codes 0x28, 0x29 and 0x36 are declared at the end of the class. The other codes up to 0x43
	 * appear only as literals in executeCommand.
	 */
	static final int CMD_FIGHT2 = 0x2a;
	static final int CMD_CHANEMAG2 = 0x2b;
	static final int CMD_JIANSHE = 0x2c;


	/**
	 * Index of the line being run. Commands may move it, and step adds one after every command. So
	 * a command that wants execution to resume on line n leaves it at n-1.
	 */
	int programCounter;
	static int state;
	/**
	 * Overwritten with the pool size by every loadScript that reads a name.
	 */
	static int scriptLength = 100;
	/**
	 * Holds the current script's lines as Strings, indexed from 0 through getById.
	 */
	static IdPool script;
	static String scriptName;
	/**
	 * variableNames[i] names the value held in variableValues[i]. Both arrays are sized from the
	 * count at the start of script.tbd.
	 */
	static String[] variableNames;
	static int variableCount;
	static int[] variableValues;
	/**
	 * Set to programCounter just before each non-label line is dispatched.
	 */
	static int lastCommandPc = 0;
	/**
	 * While set, finishLoading restores the saved positions, and createActor moves new actors off
	 * the hero's saved spawn point.
	 */
	boolean loadingSavedGame;
	String pendingText = null;
	String textBuffer = new String("");
 	GameCanvas game;

	/**
	 * The names are read here, so variableValues exists before runScript clears it.
	 */
	public ScriptRunner (GameCanvas parent) {
		game = parent;
		loadVariableNames();
	}

	/**
	 * script.tbd holds an int count followed by that many UTF strings. If reading fails after the
	 * count, the arrays keep their full size and the unread names stay null. If the count itself
	 * cannot be read, the arrays are not created.
	 */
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

	/**
	 * Zeroes every variable, replaces the pool with a new IdPool(170), then calls step in a loop
	 * that ends only when the state reaches SCRIPT_FREE.
	 */
	void runScript () {
		script = new IdPool(170);

		for (int i = 0; i < variableValues.length; i++)
			variableValues[i] = 0;
		ScriptRunner.state = SCRIPT_LOGIC_CMD;
		while (ScriptRunner.state != SCRIPT_FREE) {
			step();
		}
	}

	/**
	 * Executes the line at programCounter and moves on. Past the last line it switches to
	 * SCRIPT_FREE, starts a battle if battleAfterScript is set, and empties the pool. In any other
	 * state the call does nothing, which is how state 4 holds the script.
	 */
	final void step () {
		if (ScriptRunner.state == SCRIPT_LOGIC_CMD) {
			if (programCounter < script.getSize()) {
				executeCommand( (String) script.getById(programCounter));

				// The increment comes after the command. A GO that leaves programCounter on a
				// label therefore resumes on the line after that label.
				programCounter++;
			}
			else {
				ScriptRunner.state = SCRIPT_FREE;
				if (game.battleAfterScript) {
					game.battle.setupBattle(0);
				}
				script.reset();
				GraphicsUtil.printFreeMemory();
			}
		}

	}

	/**
	 * Replaces the pool's contents with the lines of "/script" plus the name, then sets
	 * programCounter to 0 and the state to SCRIPT_LOGIC_CMD. A null or blank name returns false
	 * and leaves the state at SCRIPT_LOAD_SCRIPT, so step runs nothing until the state is changed.
	 */
	boolean loadScript (String name) {
		ScriptRunner.state = SCRIPT_LOAD_SCRIPT;
		programCounter = 0;
		if (name == null)
			return false;
		if (name.trim().length() <= 0)
			return false;
		ScriptRunner.scriptName = name;

		// The name is appended directly to the prefix, so the name "01" opens "/script01".
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/script" + name));
		String s = null;
		script.reset();
		try {
			while (true) {
				// The EOFException thrown after the last string ends the loop. Any other
				// IOException is printed, and the lines read so far are kept.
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

	/**
	 * The first character selects the command, and getArg numbers the comma-separated fields after
	 * it from 1. Lines ending in ':' return before lastCommandPc is updated.
	 */
	final void executeCommand (String cmd) {
		if (cmd.charAt(cmd.length() - 1) == ':')
			return;
		System.out.println("ST：" + ((int) cmd.charAt(0)) + "[" + cmd.substring(1) + "]");
		lastCommandPc = programCounter;
		switch (cmd.charAt(0)) {
			// Argument 1 is a condition for evalLogic, and argument 2 is a label number, where 0
			// means the bare label.
			case CMD_GO:
				String condition = getArg(cmd, 1);
				int labelNumber = getIntArg(cmd, 2);

				// condition failed: skip forward to the label line '\1' (or '\1' + number)
				if (!evalLogic(condition)) {
					// The scan starts on the GO line itself and stops with programCounter on the
					// matching label. With labelNumber 0 only a bare '\1' line matches, and with a
					// number only that numbered label matches. If nothing matches, programCounter
					// ends at the script size and the script finishes on the next step.
					for (int i = programCounter; i < script.getSize(); i++) {
						String str = (String) script.getById(i);
						if (labelNumber == 0 && str.compareTo(String.valueOf('\1')) == 0) {
							break;
						}
						if (labelNumber > 0) {
							if (str.compareTo(String.valueOf('\1') + labelNumber) == 0) {
								break;
							}

						}
						programCounter++;

					}
				}

				break;
			case CMD_STOP:
				// After step's increment, programCounter is past the end, so the next step
				// finishes the script.
				programCounter = script.getSize();
				break;

			// The argument text has the form "target=value" or "target=a op b".
			case CMD_SetValue:
				String[] oper = {
						"+", "-",
						"*", "/", "%"};
				String arg = cmd.substring(1, cmd.length());
				// The target variable is the text before '='. If it is not a known variable, targetIndex is
				// -1 and the assignment is dropped, as setVariable drops an unknown name.
				int targetIndex = indexOfVariable(splitArg(arg, 1, "=").trim());
				if (targetIndex < 0)
					break;
				int index = arg.indexOf('=');
				int opPos = 0;
				int opIndex = -1;
				// The operators are searched in the order + - * / %, and the first one found
				// anywhere in the argument text is used. Example: "x=-5" finds '-' directly after
				// '=', so the left operand is empty (0) and x becomes 0 - 5 = -5.
				for (int i = 0; i < oper.length; i++) {
					opPos = arg.indexOf(oper[i]);
					if (opPos >= 0) {
						opIndex = i;
						break;
					}
				}

				if (opIndex >= 0) {
					String lhs = arg.substring(index + 1, opPos).trim();
					String rhs = arg.substring(opPos + 1, arg.length()).trim();
					int value1 = 0, value2 = 0, result = 0;
					// Each operand is a variable's value, or the number its text parses to when
					// that value is 0. Example: "x=hp+3" with hp at 7 stores 10.
					value1 = getVariableValue(lhs);
					if (value1 == 0) {
						value1 = parseIntSafe(lhs);
					}
					value2 = getVariableValue(rhs);
					if (value2 == 0) {
						value2 = parseIntSafe(rhs);
					}

					switch (opIndex) {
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
							// As with division, "x % 0" leaves the result at 0.
							if (value2 != 0) {
								result = value1 % value2;
							}else{
								System.out.println("cmd error!");
							}

							break;
					}

					setVariable(variableNames[targetIndex], result);
				}
				else {
					// Without an operator, a known variable name copies that variable's value. Any
					// other text is parsed, and unparsable text stores 0.
					String rhs = arg.substring(index + 1, arg.length()).trim();
					if (indexOfVariable(rhs) >= 0) {
						setVariable(variableNames[targetIndex],
									getVariableValue(rhs));
					}else {
						setVariable(variableNames[targetIndex], parseIntSafe(rhs));
					}
				}

				break;
			// Arguments come in groups of four: name, direction, tiles and mirrored flag, for up
			// to 10 actors. Group 2, for instance, reads arguments 5 to 8. The first missing name
			// ends the list.
			case CMD_GroupMove:
				String name[] = new String[10];
				String kind[] = new String[10];
				int speed[] = new int[10];
				boolean flag[] = new boolean[10];
				int maxSpeed = 0;
				for (int i = 0; i < 10; i++) {
					name[i] = getArg(cmd, i * 4 + 1);
					kind[i] = getArg(cmd, i * 4 + 2);
					speed[i] = getIntArg(cmd, i * 4 + 3);
					flag[i] = getBoolArg(cmd, i * 4 + 4);
					if (name[i] == null)
						break;
					if (speed[i] > maxSpeed)
						maxSpeed = speed[i];
					configureActor(findActorByName(name[i]), parseDirection(kind[i].toLowerCase()), speed[i], flag[i]);
				}
				// The first actor with the largest tile count becomes the awaited actor. With
				// counts 2 and 5, the second actor is chosen.
				for (int i = 0; i < 10; i++) {
					if (speed[i] == maxSpeed) {
						game.awaitedActorName = name[i];
						break;
					}
				}
				break;
			case CMD_LoadMap:
				loadScript(getArg(cmd, 1));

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
			// Arguments are tile x, tile y, direction, then pixel offsets x and y.
			case CMD_IniNpc:
				placeActors(getIntArg(cmd, 1), getIntArg(cmd, 2), getArg(cmd, 3).toLowerCase(),
							getIntArg(cmd, 4), getIntArg(cmd, 5));
				break;
			case CMD_InitPlayerDir:
				GameCanvas.hero.setDirection(parseDirection(getArg(cmd, 1).toLowerCase()));
				// Party members from index 1 on copy the hero's new facing.
				for (int i = 1; i < GameCanvas.partyMembers.size; i++) {
					((ActionSlot) GameCanvas.partyMembers.getById(i)).direction = GameCanvas.hero.direction;
				}
				break;
			// Every space is stripped from the line before parsing, so no argument of this command
			// can keep a space. Arguments are name, sprite id, direction, script file, layer, tile
			// x, tile y and the two pixel offsets.
			case CMD_CreatNpc:
				StringBuffer sb = new StringBuffer(cmd);
				for (int i = sb.length() - 1; i >= 0; i--) {
					if (sb.charAt(i) == ' ')
						sb.deleteCharAt(i);
				}
				cmd = sb.toString();

				String npcName = getArg(cmd, 1);
				int newid = getIntArg(cmd, 2);
				int dir = parseDirection(getArg(cmd, 3).toLowerCase());
				String scriptFile = getArg(cmd, 4);
				int layer = getIntArg(cmd, 5);
				int npcX = getIntArg(cmd, 6);
				int npcY = getIntArg(cmd, 7);
				int offsetX = getIntArg(cmd, 8);
				int offsetY = getIntArg(cmd, 9);
				createActor(npcName, newid, dir, npcX, npcY, scriptFile,
							layer,
							offsetX, offsetY);
				break;

			case CMD_RemoveNpc:
				removeActor(getArg(cmd, 1));
				break;
			case CMD_SetNpcDir:
				findActorByName(getArg(cmd, 1)).setDirection(parseDirection(getArg(cmd, 2).toLowerCase()));

				break;
			// The hero becomes the awaited actor, and configureActor holds the script while the
			// walk runs.
			case CMD_SetPlayerDir:
				game.awaitedActorName = GameCanvas.hero.name;
				configureActor(GameCanvas.hero, parseDirection(getArg(cmd, 1).toLowerCase()),
							   getIntArg(cmd, 2), getBoolArg(cmd, 3));
				break;
			case CMD_SetNpcSpr:
				game.awaitedActorName = getArg(cmd, 1);
				configureActor(findActorByName(game.awaitedActorName), parseDirection(getArg(cmd, 2).toLowerCase()),
							   getIntArg(cmd, 3), getBoolArg(cmd, 4));

				break;
			// Arguments 1 to 12 fill the battle setup. If argument 12 is positive, the positive
			// integers from argument 13 onward, up to the first zero or missing one, become
			// enemySkillIds. For example, arguments 13 to 15 of 5, 9 and 0 give {5, 9}.
			case CMD_Battle:
				game.battle.randomEncounter = false;
				int encounterId = getIntArg(cmd, 1);
				game.battle.tenfoldExp = getIntArg(cmd, 2);
				game.battle.pendingText = getArg(cmd, 3);
				game.battle.pendingTitle = getArg(cmd, 4);
				game.battle.winMessage = getArg(cmd, 5);
				game.battle.enemyTotal = getIntArg(cmd, 6);
				game.battle.fixedExp = getIntArg(cmd, 7);
				game.battle.targetMode = getIntArg(cmd, 8);
				game.battle.healAmount = getIntArg(cmd, 9);
				game.battle.maxSpecial = getIntArg(cmd, 10);
				game.battle.turnLimit = getIntArg(cmd, 11);
				game.battle.skillChance = getIntArg(cmd, 12);
				if (game.battle.skillChance > 0) {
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
					game.battle.enemySkillIds = new int[k_skill];
					for (int i = 0; i < k_skill; i++) {
						game.battle.enemySkillIds[i] = getIntArg(cmd, i + 13);
					}
				}

				game.battle.setupBattle(encounterId);
				break;

			case CMD_IniRole:
				setRole(getArg(cmd, 1), getArg(cmd, 2), getIntArg(cmd, 3), getArg(cmd, 4), getBoolArg(cmd, 5));

				break;
			// Arguments are text, timeout, close-on-key flag, then two further flags passed to
			// showMessageFlagged.
			case CMD_Message:
				showMessageFlagged(getArg(cmd, 1), getIntArg(cmd, 2), getBoolArg(cmd, 3), getBoolArg(cmd, 4), getBoolArg(cmd, 5));
				break;
			// Clears the actor's facing, frame and moved flag, and sets its action byte from
			// argument 2. Argument 3 sets actionWaitTicks, and the script is then held in state 4.
			case CMD_Execute:
				ActionSlot p = findActorByName(getArg(cmd, 1));
				p.direction = -1;

				p.frameIndex = 0;
				p.moved = false;

				p.action = ( (byte) getIntArg(cmd, 2));

				game.actionWaitTicks = getIntArg(cmd, 3);
				setState(SCRIPT_WAIT_DIALOG_CLOSE);

				break;
			case CMD_NpcKind:
				findActorByName(getArg(cmd, 1)).layer = (byte) getIntArg(cmd, 2);
				break;
			case CMD_SetNpcPos:
				ActionSlot pp = findActorByName(getArg(cmd, 1));
				// A positive priority also marks the actor as running. Argument 3 becomes its
				// movement direction.
				pp.priority = getIntArg(cmd, 2);
				pp.running = pp.priority > 0;
				pp.moveDirection = getIntArg(cmd, 3);
				break;
			// Arguments are gain-or-lose flag, key count and message flag.
			case CMD_AutoGo:
				addKeys(getBoolArg(cmd, 1), getIntArg(cmd, 2), getBoolArg(cmd, 3));

				break;
			case CMD_NpcIsFlag:
				findActorByName(getArg(cmd, 1)).mirrored = getBoolArg(cmd, 2);

				break;
			// Pairs of name and direction, for up to 10 actors; the first missing name ends the
			// list. Unlike GroupMove, this only turns actors and does not hold the script.
			case CMD_SetMutiMove:
				String name3[] = new String[10];
				String kind3[] = new String[10];

				for (int i = 0; i < 10; i++) {
					name3[i] = getArg(cmd, i * 2 + 1);
					kind3[i] = getArg(cmd, i * 2 + 2);
					if (name3[i] == null)
						break;
					findActorByName(name3[i]).setDirection(parseDirection(kind3[i].toLowerCase()));

				}
				break;
			case CMD_SetBattleMap:
				game.battle.backgroundName = getArg(cmd, 1);
				break;
			case CMD_AutoBattle:
				GameCanvas.forceRefresh = getBoolArg(cmd, 1);
				game.resultValue = getIntArg(cmd, 2);
				game.refreshScreen();
				break;
			// Argument 1 names the script tied to the choice. Each following argument becomes a
			// label until the first empty or missing one, so the arguments "s2,Yes,No" give two
			// labels.
			case CMD_Title:
				game.choiceScriptName = getArg(cmd, 1);
				int titles = 0;
				boolean flagTitle = true;
				while (flagTitle) {

					if ( (getArg(cmd, titles + 2) != null)
								  && (!getArg(cmd, titles + 2).equals(""))) {
						titles++;
					}
					else {
						flagTitle = false;
					}
				}
				game.choiceLabels = new String[titles];
				for (int i = 0; i < titles; i++)
				{
					game.choiceLabels[i] = getArg(cmd, i + 2);
				}
				game.showChoiceMenu();
				break;
			// Arguments are member id, skill id and message flag, each id cast to a byte.
			case CMD_SetSmAtt:
				learnSkill( ( (byte) getIntArg(cmd, 1)),
						   ( (byte) getIntArg(cmd, 2)), getBoolArg(cmd, 3));
				break;
			case CMD_GetThing:
				int itemId = getIntArg(cmd, 1);
				int cnt = getIntArg(cmd, 2);
				boolean isMessage = getBoolArg(cmd, 3);
				// A positive id adds to that collectible's count. Zero or a negative id goes to
				// addPlayerItem.
				if (itemId > 0) {
					addCollectible(itemId, cnt, isMessage);
				}
				else {
					addPlayerItem(itemId, isMessage);
				}

				break;
			case CMD_GetGenThing:
				addStones(getIntArg(cmd, 1), getIntArg(cmd, 2), getBoolArg(cmd, 3));
				break;
			case CMD_GetMoney:
				addMoney(getIntArg(cmd, 1), getBoolArg(cmd, 2));
				break;
			// Sets the shop's mode and list kind, then opens its tab menu.
			case CMD_ShowMenu:
				game.itemShop.mode = getIntArg(cmd, 1);
				game.itemShop.listKind = getIntArg(cmd, 2);
				game.itemShop.openTabMenu();
				break;
			case CMD_SetBackMp3:
				String music = getArg(cmd, 1);

				// The music is reloaded only when the name changes and the volume is on.
				if (!music.equals(GameCanvas.bgmPath)) {
					GameCanvas.bgmPath = music;
					if (GameCanvas.volumeLevel > 0)
						game.loadMusic(1);

				}
				music = null;


				break;
			// Shows an empty message panel that closes by itself. A delay of 0 or less is replaced
			// by 1000.
			case CMD_AutoOut:
				int delay = getIntArg(cmd, 1);
				if (delay <= 0)
					delay = 1000;

				showMessage("", delay, false, false);

				break;
			// Arguments are actor name, join flag, show flag and move flag for setPartyMember.
			case CMD_ShowNpcHead:
				setPartyMember(getArg(cmd, 1), getBoolArg(cmd, 2), getBoolArg(cmd, 3), getBoolArg(cmd, 4));
				break;
			// The positive integers from argument 1 onward, up to the first zero or missing one,
			// become enemyPool. For example, "3,7,0" gives {3, 7}.
			case CMD_SetBattleResult:
				int num = 0;
				boolean flag6 = true;
				while (flag6) {
					if (getIntArg(cmd, num + 1) > 0) {
						num++;
					}
					else {
						flag6 = false;
					}
				}
				game.battle.enemyPool = new int[num];
				for (int i = 0; i < num; i++) {
					game.battle.enemyPool[i] = getIntArg(cmd, i + 1);
				}
				break;
			case CMD_SetNpcAction:
				// A true argument puts the hero on layer 4, and anything else puts it on layer 0.
				if (getBoolArg(cmd, 1))
					GameCanvas.hero.layer = 4;
				else
					GameCanvas.hero.layer = 0;
				break;
			case CMD_GetTarget :

				game.tileMap.timer = getIntArg(cmd, 1);
				game.isConfirm = true;
				break;
			case CMD_SetLzOrg:
				// finishLoading writes cameraX and cameraY through the class name, so these are
				// static fields and this sets the shared camera origin.
				game.cameraX = getIntArg(cmd, 1);
				game.cameraY = getIntArg(cmd, 2);
				break;

			// Only records the path; unlike 0x21, no music is loaded here. A missing argument
			// leaves the path unchanged.
			case CMD_SetBackMp3_2:
				String newMusic = getArg(cmd, 1);
				if (newMusic != null) {
					GameCanvas.bgmPath = newMusic;
				}

				break;
			case CMD_SetSaveNum_2:
				break;
			case CMD_FIGHT2:
				GameCanvas.inputBlocked = getBoolArg(cmd, 1);
				break;
			case CMD_CHANEMAG2:
				game.setMapId(getIntArg(cmd, 1));
				break;
			// Moves the hero in direction argument 1, repeated argument-2 times.
			case CMD_JIANSHE:
				System.out.println("aaaaaaaaaaaaaaaa");
				repeatStep(getIntArg(cmd, 1), getIntArg(cmd, 2));
				break;
			// Moves the party member with this sprite id to the front.
			case 0x2d:
				makeLeader(getIntArg(cmd, 1));
				break;
			// Arguments become the two pan amounts and the pan step for setTarget.
			case 0x2e:
				setTarget(getIntArg(cmd, 1), getIntArg(cmd, 2), getIntArg(cmd, 3));
				break;
			case 0x2f:
				// Copies stats columns 6 and 7 into columns 0 and 1 for every party member.
				for (int i = 0; i < GameCanvas.partyMembers.getSize(); i++) {
					GameCanvas.stats[i][0] = GameCanvas.stats[i][6];
					GameCanvas.stats[i][1] = GameCanvas.stats[i][7];
				}
				break;
			case 0x30:

				GraphicsUtil.randomInt(getIntArg(cmd, 1), getIntArg(cmd, 2));
				break;
			case 0x31:
				game.tileMap.setTile(getIntArg(cmd, 1), getIntArg(cmd, 2), getBoolArg(cmd, 3));
				break;
			case 0x32:
				game.showSaveMenu();
				break;
			case 0x33:
				game.showStoneMenu();
				// After the stone menu opens, previousState is set to 18, the same game state that
				// finishLoading enters.
				GameCanvas.previousState = 18;
				break;
			case 0x34:
				game.showYesNoMenu();
				break;

			case 0x35:
				// Closes the music player, if one exists, and drops the reference.
				if (GameCanvas.musicPlayer != null) {
					GameCanvas.musicPlayer.close();
					GameCanvas.musicPlayer = null;
				}
				break;
			case CMD_ClearImages:
				game.clearImages();
				break;
			case 0x37:
				game.damageDealt = getIntArg(cmd, 1);
				game.flashScreen = true;
				break;
			case 0x38:
				game.isAnimating = getBoolArg(cmd, 1);
				game.particleEffectType = getIntArg(cmd, 2);
				game.particlesPerEmitter = getIntArg(cmd, 3);
				if (game.isAnimating)
					game.effectImages = new Image[] { GameCanvas.loadImage("effect" + game.particleEffectType, 1) };
				break;
			case 0x39:
				// A new picture loads only when no backgroundImage is held, so an existing image
				// is kept. The game then enters state 13 with the previous state saved, and the
				// script is held.
				if (game.backgroundImage == null)
					game.backgroundImage = GameCanvas.loadImage(getArg(cmd, 1),1);
				game.pictureTimeout = getIntArg(cmd, 2);
				game.exitToMenuOnTimeout = getBoolArg(cmd, 3);
				game.pictureElapsed = 0;

				GameCanvas.previousState = GameCanvas.state;

				GameCanvas.state = 13;
				setState(SCRIPT_WAIT_DIALOG_CLOSE);
				break;
			case 0x3a:
				game.inputBlocked = getBoolArg(cmd, 1);
				break;
			case 0x3b:
				GameCanvas.cameraMode = getIntArg(cmd, 1);
				break;
			case 0x3c:
				// Sets the actor's pixel step, which configureActor divides into the walk
				// distance.
				findActorByName(getArg(cmd, 1)).step = getIntArg(cmd, 2);
				break;
			case 0x3d:
				game.bgmLoop = getBoolArg(cmd, 1);
				game.bgmVolume = getIntArg( cmd, 2);
				break;
			case 0x3e:
				game.seLoop = getBoolArg(cmd, 1);
				// Like 0x3d, this writes bgmVolume, but it sets seLoop instead of bgmLoop.
				game.bgmVolume = getIntArg( cmd, 2);
				break;
			case 0x3f:
				game.clearScreen = getBoolArg(cmd, 1);
				break;


			case 0x40:
				game.restoreState();
				break;
			case 0x41:
				game.dimScreen = getBoolArg(cmd, 1);
				break;
			case 0x42:
				game.moveHero(getIntArg(cmd,1));
				break;
			case 0x43:
				System.out.println(GameCanvas.partyMembers.getSize() + "]]]]]]]");
				// Stores the party size in the variable sprNum; setVariable drops it if script.tbd
				// has no such name.
				setVariable("sprNum", GameCanvas.partyMembers.getSize());
				break;

		}
	}

	/**
	 * The letters u, r, l and d, and the digits 0 to 3, map to the four GameCanvas directions.
	 * Digits 4 to 8 pass through as numbers, and any other text gives DIR_DOWN. Callers lowercase
	 * the text first, so "U" also works.
	 */
	int parseDirection (String s) {
		int d = GameCanvas.DIR_DOWN;
		if (s.compareTo("u") == 0 || s.compareTo("0") == 0)
			d = GameCanvas.DIR_UP;
		else if (s.compareTo("r") == 0 || s.compareTo("1") == 0)
			d = GameCanvas.DIR_RIGHT;
		else if (s.compareTo("l") == 0 || s.compareTo("2") == 0)
			d = GameCanvas.DIR_LEFT;
		else if (s.compareTo("d") == 0 || s.compareTo("3") == 0)
			d = GameCanvas.DIR_DOWN;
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
	 * Splits at the first of < = > ! ] [ found, searched in that order. It compares a variable on
	 * the left with a variable or number on the right, where ] means >= and [ means <=. Text with
	 * none of these symbols is false. Example: "gold]100" with gold at 150 is true.
	 */
	final boolean evalCondition (String c) {
		String lhs, rhs;
		String[] oper = {
				"<", "=", ">",
				"!", "]", "["
		};
		int opIndex = 0;
		int index = 0;
		for (int i = 0; i < oper.length; i++) {
			index = c.indexOf(oper[i]);
			if (index >= 0) {
				opIndex = i;
				break;
			}
		}
		if (index < 0) {
			return false;
		}
		lhs = c.substring(0, index);

		int value1 = 1;
		int value2 = 0;
		rhs = c.substring(index + 1, c.length());
		// The left side is read only as a variable, so an unknown name or a literal compares as 0.
		value1 = getVariableValue(lhs);
		value2 = getVariableValue(rhs);
		// A right side whose lookup gives 0 is parsed as a number instead. A zero-valued variable
		// name parses to 0 again.
		if (getVariableValue(rhs) == 0)  {
			value2 = parseIntSafe(c.substring(index + 1, c.length()));

		}
		switch (opIndex) {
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
		int andPos = expr.indexOf("&&");
		int orPos = expr.indexOf("||");

		String cond1 = "";
		String cond2 = "";

		// Only one && or || is split. If both are present, the split is made at || and each side
		// is evaluated again, so && binds tighter. An operator at position 0 is not recognised.
		if (andPos > 0) {
			cond1 = expr.substring(0, andPos).trim();
			cond2 = expr.substring(andPos + 2, expr.length()).trim();
		}
		if (orPos > 0) {
			cond1 = expr.substring(0, orPos).trim();
			cond2 = expr.substring(orPos + 2, expr.length()).trim();
		}

		// Example: "a=1&&b=2||c=3" splits at || into "a=1&&b=2" and "c=3". The left part is split
		// again at &&, and each side goes to evalCondition.
		if (orPos > 0) {
			return evalLogic(cond1) || evalLogic(cond2);
		}else if (andPos > 0) {
			return evalCondition(cond1) && evalCondition(cond2);
		}

		return evalCondition(expr);
	}

	/**
	 * Case-insensitive linear search that returns the first match, or -1. An exception on an entry
	 * is caught and printed, and the search goes on.
	 */
	final static int indexOfVariable (String name) {
		for (int i = 0; i < variableCount; i++) {
			try {
				if (variableNames[i].toLowerCase().compareTo(name.toLowerCase()) != 0) {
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
	 * Case-insensitive. An unknown name gives 0, the same result as a variable holding 0.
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
	 * Drops the command character, trims the rest and appends a comma so the last field also ends
	 * in a divider. The code then takes the 1-based field, untrimmed. Example: a line whose
	 * arguments are "a, 5" gives "a" for 1, " 5" for 2 and null for 3. Empty arguments or any
	 * exception also give null.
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
	 * Only "true", in any letter case, counts. The argument is not trimmed, so " true" is false,
	 * as is a missing argument.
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
	 * A known variable name returns the variable's value. Otherwise the trimmed argument is
	 * parsed, so " 5" parses to 5. Missing or unparsable input gives 0.
	 */
	final int getIntArg (String expr, int index) {
		try {
			String arg = getArg(expr, index).trim();

			if (indexOfVariable(arg) >= 0) {
				return getVariableValue(arg);
			}else {

				return parseIntSafe(arg);
			}

		} catch (Exception e) {}

		return 0;
	}

	/**
	 * An unknown name gives index -1. The resulting exception is caught, so the write is dropped.
	 */
	static void setVariable (String name, int value) {
		try {
			variableValues[indexOfVariable(name)] = value;
		} catch (Exception e) {
		}
	}

	/**
	 * Copies the money total, the key count and a 1-or-0 sms flag into script variables, and
	 * zeroes type and jixing, so that conditions can test them.
	 */
	void pushStatus () {

		setVariable("money", (game.playerMoney));
		setVariable("keyNum", (game.keyCount));
		setVariable("sms", (GameCanvas.smsEnabled ? 1 : 0));
		setVariable("type", (0));
		setVariable("jixing", (0));
	}

	void setState (int newstate) {
		ScriptRunner.state = newstate;

	}

	/**
	 * Returns the fieldNumber-th field, counting from 1, between dividers. Example: splitArg("a,b,",
	 * 2, ",") gives "b". A count of 0 or less, or a start past the end, gives null.
	 */
	static String splitArg (String text, int fieldNumber, String divider) {
		if (fieldNumber <= 0)
			return null;
		int eqindex = 0;
		int stindex = 0;
		for (int i = 0; i < fieldNumber; i++) {
			if (i == 0)
				stindex = eqindex;
			else
				stindex = eqindex + divider.length();

			// After the first field, each start is the previous divider position plus the
			// divider's length. Example: in "a,b,", field 2 starts at 1 + 1 = 2.
			if (stindex >= text.length())
				return null;
			eqindex = text.indexOf(divider, stindex);

		}
		// With no divider after the field, the rest of the text is returned, so splitArg("a,b", 2,
		// ",") gives "b".
		if (eqindex == -1) {
			return text.substring(stindex);
		}
		else
			return text.substring(stindex, eqindex);
	}

	/**
	 * Any text that Integer.valueOf rejects gives 0; this includes null and text with surrounding
	 * spaces, which is why callers trim first.
	 */
	static int parseIntSafe (String str) {
		try {
			return Integer.valueOf(str);
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Puts the game into state 2, reloads the hero sprite, unblocks input, makes the hero visible,
	 * then loads the named map and resets uiTick.
	 */
	void startGame (String mapName) {
		GameCanvas.state = 2;
		game.reloadHeroSprite();
		GameCanvas.inputBlocked = false;

		if (GameCanvas.hero != null) {
			GameCanvas.hero.visible = true;

		}
		game.loadMap(mapName);
		GameCanvas.uiTick = 0;

	}

	void finishLoading () {

		// When loadingSavedGame is set, the hero, followers and trail are reset to the saved spawn
		// position, and the flag is cleared so this runs once.
		if (loadingSavedGame) {

			loadingSavedGame = false;
			GameCanvas.cameraX = game.savedCameraX;
			GameCanvas.cameraY = game.savedCameraY;
			game.panOffsetX = game.savedPanX;
			game.panOffsetY = game.savedPanY;

			GameCanvas.hero.posX = game.savedHeroX;
			GameCanvas.hero.posY = game.savedHeroY;
			GameCanvas.hero.direction = game.savedHeroDirection;
			for (int i = 1; i < GameCanvas.partyMembers.getSize(); i++) {
				ActionSlot mov = (ActionSlot) GameCanvas.partyMembers.getById(i);
				mov.posX = GameCanvas.hero.posX;
				mov.posY = GameCanvas.hero.posY;
				mov.direction = GameCanvas.hero.direction;
			}
			// Every trail slot gets the hero's spot and facing, matching where the followers were
			// just placed.
			for (int i = 0; i < game.trailHistory.length; i++) {
				game.trailHistory[i][0] = GameCanvas.hero.posX;
				game.trailHistory[i][1] = GameCanvas.hero.posY;
				game.trailHistory[i][2] = GameCanvas.hero.direction;
			}

		}
		// Both paths end by resetting uiTick and entering game state 18.
		GameCanvas.uiTick = 0;

		GameCanvas.state = 18;

	}

	/**
	 * Places every party member from index 0 on tile (x, y) plus pixel offsets. With 16-pixel
	 * tiles, tile (3, 2) with offsets (0, 4) gives (48, 36). The trail is then filled from the
	 * hero, the camera is recentred and the map is marked dirty.
	 */
	void placeActors (int x, int y, String direction, int offsetX, int offsetY) {

		for (int i = 0; i < GameCanvas.partyMembers.getSize(); i++) {
			ActionSlot mov = (ActionSlot) GameCanvas.partyMembers.getById(i);
			mov.posX = x * game.tileMap.tileWidth + offsetX;
			mov.posY = y * game.tileMap.tileHeight + offsetY;
			mov.direction = (byte) parseDirection(direction);

		}
		for (int i = 0; i < game.trailHistory.length; i++) {
			game.trailHistory[i][0] = GameCanvas.hero.posX;
			game.trailHistory[i][1] = GameCanvas.hero.posY;
			game.trailHistory[i][2] = GameCanvas.hero.direction;
		}
		game.centerCamera();
		game.tileMap.dirty = true;
	}

	/**
	 * Resets text progress, sets the speaker, picks a portrait, then enters game state 10. For
	 * battle dialog it enters state 15 with BattleScene state 14 instead. The script is held until
	 * the dialog ends.
	 */
	void setRole (String participant, String content, int head, String headFile, boolean isBattle) {
		String heads[] = {
				"rolehead0", "head0"};
		String heads1[] = {
				"head0", "head1", "head2", "head3", "head4", "head5", "head6", "head7"};
		String heads2[] = {
				"otherRole1", "otherRole2"};

		game.charIndex = 0;

		game.dialogLineIndex = 0;
		game.cursorRow = 0;
		game.textComplete = false;
		game.speakerName = participant;
		// Text is wrapped at width 205. A headFile overrides the per-name portrait lookup; a name
		// that matches no case leaves cornerImage unchanged.
		GameCanvas.dialogLines = GameCanvas.wrapText(content, 205);

		if (headFile != null) {
			game.cornerImage = GameCanvas.loadImage(headFile,1);

			// roleMode 4 is set only when an explicit portrait file is given.
			game.roleMode = 4;
		}else {
			if (participant.equals("黑毛")) {
				// head indexes the two-entry heads array only for this speaker; every other
				// speaker maps to a fixed portrait.
				game.cornerImage = GameCanvas.loadImage(heads[head],1);
			}else if (participant.equals("？？？") || (participant.equals("红孩儿"))) {
				game.cornerImage = GameCanvas.loadImage(heads2[0],1);
			}else if (participant.equals("神秘女子") || participant.equals("紫霞")) {
				game.cornerImage = GameCanvas.loadImage(heads2[1],1);
			}else if (participant.equals("老猴王")) {
				game.cornerImage = GameCanvas.loadImage(heads1[0],1);
			}else if (participant.equals("白吃")) {
				game.cornerImage = GameCanvas.loadImage(heads1[1],1);
			}else if (participant.equals("？？")||participant.equals("桃仙")) {
				game.cornerImage = GameCanvas.loadImage(heads1[2],1);
			}else if (participant.equals("银角大王")) {
				game.cornerImage = GameCanvas.loadImage(heads1[3],1);
			}else if (participant.equals("金角大王")) {
				game.cornerImage = GameCanvas.loadImage(heads1[4],1);
			}else if (participant.equals("青霞")) {
				game.cornerImage = GameCanvas.loadImage(heads1[5],1);
			}else if (participant.equals("老道")) {
				game.cornerImage = GameCanvas.loadImage(heads1[6],1);
			}else if (participant.equals("孙猴子") || participant.equals("孙悟空")) {
				game.cornerImage = GameCanvas.loadImage(heads1[7], 1);
			}
		}

		if (!isBattle) {
			GameCanvas.state = 10;
		}else {
			GameCanvas.state = 15;
			BattleScene.state = 14;

		}

		game.roleChanged = true;
		setState(SCRIPT_WAIT_DIALOG_CLOSE);
	}

	/**
	 * Saves the current game state, wraps the text at width 200 and builds a centred, frameless
	 * panel. The panel's fourth constructor argument is (320 - lines * 17) / 2, so 3 lines give
	 * 134. The game then enters state 11 and the script is held. A timeout of 0 sets hintShown.
	 */
	void showMessage (String txt, int autoOut, boolean closeOnKey, boolean isExecute) {
		GameCanvas.previousState = GameCanvas.state;
		game.messageTimeout = autoOut;
		game.messageElapsed = 0;
		game.exitToMenuOnTimeout = isExecute;
		GameCanvas.messagePanelLines = GameCanvas.wrapText(txt, 200);
		game.messagePanel = new MenuList(null,
									   GameCanvas.messagePanelLines, 8,
									   (320 - (GameCanvas.messagePanelLines.length * 17)) / 2, GameCanvas.messagePanelLines.length,
										1, GameCanvas.panelHeight - 32);

		if (autoOut == 0)
			game.messagePanel.hintShown = true;
		game.messagePanel.closeOnKey = closeOnKey;
		game.messagePanel.drawFrame = false;
		game.messagePanel.visible = true;
		game.messagePanel.centerX();
		game.messagePanel.centerY();
		game.messagePanel.activate();
		GameCanvas.state = 11;
		setState(SCRIPT_WAIT_DIALOG_CLOSE);

	}
	/**
	 * Builds the same panel as showMessage, except exitToMenuOnTimeout is cleared and manual sets
	 * taskHintMode.
	 */
	void showMessageFlagged (String txt, int autoOut, boolean closeOnKey, boolean manualEx,
				   boolean manual) {
		GameCanvas.previousState = GameCanvas.state;
		game.messageTimeout = autoOut;
		game.messageElapsed = 0;
		game.exitToMenuOnTimeout = false;
		GameCanvas.taskHintMode = manual;
		GameCanvas.messagePanelLines = GameCanvas.wrapText(txt, 200);
		game.messagePanel = new MenuList(null,
									   GameCanvas.messagePanelLines, 8,
									   (320 - (GameCanvas.messagePanelLines.length * 17)) / 2, GameCanvas.messagePanelLines.length,
										1, GameCanvas.panelHeight - 32);

		if (autoOut == 0)
			game.messagePanel.hintShown = true;
		game.messagePanel.closeOnKey = closeOnKey;
		game.messagePanel.drawFrame = false;
		game.messagePanel.visible = true;
		game.messagePanel.centerX();
		game.messagePanel.centerY();
		game.messagePanel.activate();
		GameCanvas.state = 11;
		setState(SCRIPT_WAIT_DIALOG_CLOSE);


	}



	/**
	 * Starts a walk of the given number of tiles. moveTickLimit is steps * tileWidth / mov.step,
	 * so 3 tiles of 16 pixels at step 4 take 12 ticks. A step of 0 makes the division throw. The
	 * script is held while the walk runs.
	 */
	void configureActor (ActionSlot mov, int direction, int steps, boolean mirrored) {

		mov.moveDirection = direction;
		mov.moveTick = 0;
		mov.moveTickLimit = (steps * game.tileMap.tileWidth) / mov.step;
		mov.active = true;

		mov.mirrored = mirrored;
		setState(SCRIPT_WAIT_DIALOG_CLOSE);

	}


	/**
	 * A negative amount subtracts. The variable money mirrors the new total.
	 */
	void addMoney (int money, boolean isMessage) {
		game.playerMoney += money;

		setVariable("money", game.playerMoney);
		if (isMessage)
			showMessage("得到：" + String.valueOf(money) + " 两", 1000, true, false);

	}

	/**
	 * The variable keyNum mirrors the new count, and any message uses timeout 1000 and closes on a
	 * key.
	 */
	void addKeys (boolean isGain, int add, boolean isMessage) {
		if (!isGain) {
			game.keyCount -= add;
		}else
			game.keyCount += add;
		setVariable("keyNum", game.keyCount);

		if (isMessage) {
			if (isGain)
				showMessage("得到：" + String.valueOf(add) + "把钥匙", 1000, true, false);
			else {
				showMessage("失去：" + String.valueOf(add) + "把钥匙", 1000, true, false);
			}
		}
	}

	/**
	 * The state is set to 4 on entry and back to SCRIPT_LOGIC_CMD at the end, so on return the
	 * script keeps running. Position is tile (x, y) times the tile size plus offsets.
	 */
	ActionSlot createActor (String name, int spriteId, int dir, int x, int y,
				   String scriptFile, int layer, int offsetX, int offsetY) {
		setState(SCRIPT_WAIT_DIALOG_CLOSE);
		ActionSlot mov;


		mov = new ActionSlot(spriteId);

		// Values 0–3 are plain facings. Higher values are passed to setAction, with direction set to
		// -1.
		if (dir < 4) {
			mov.direction = (byte) dir;
		}
		else {
			mov.setAction(dir);
			mov.direction = -1;
		}

		mov.name = name;

		// A null or empty script file leaves the actor's label as the constructor set it.
		if (scriptFile != null && !scriptFile.equals(""))
			mov.label = scriptFile;
		mov.posX = x * game.tileMap.tileWidth + offsetX;
		mov.posY = y * game.tileMap.tileHeight + offsetY;
		mov.layer = ( (byte) layer);


		// Layers 1, 6, 9 and 10 record their spawn point as home. Layers 6, 9 and 10 get step 2
		// and layer 1 gets step 6, each with reaimInterval 20.
		if (mov.layer == 1 || mov.layer == 6 || mov.layer == 9 || mov.layer == 10) {
			mov.homeX = mov.posX;
			mov.homeY = mov.posY;
		}
		if (mov.layer == 6 || mov.layer == 9 || mov.layer
				== 10 ) {


			mov.reaimInterval = 20;
			mov.step = 2;
		}
		if (mov.layer == 1) {
			mov.reaimInterval = 20;
			mov.step = 6;
		}
		// When the new actor overlaps the hero's spawn, it is pushed one tile down; if that spot
		// is blocked, it moves two tiles up instead, then one tile right, then two tiles left,
		// each only while the spot before it is blocked.
		if(loadingSavedGame){
			if (mov.overlaps(game.savedHeroX, game.savedHeroY, GameCanvas.hero.boundsWidth, GameCanvas.hero.boundsHeight)) {
			 mov.posY += game.tileMap.tileHeight;
			 if (game.isBlocked(mov))
				 mov.posY -= game.tileMap.tileHeight * 2;
			 if (game.isBlocked(mov))
				 mov.posX += game.tileMap.tileWidth;
			 if (game.isBlocked(mov))
				 mov.posX -= game.tileMap.tileWidth * 2;
		 }
		}
		GameCanvas.actors.add(mov);
		// poolIndex holds the position at insertion time; later removals from actors do not
		// update it.
		mov.poolIndex = GameCanvas.actors.size - 1;


		// Tests the int argument; for values in byte range it equals mov.layer.
		if (layer == 0) {
			GameCanvas.partyMembers.add(mov);
		}
		setState(SCRIPT_LOGIC_CMD);
		return mov;
	}

	void removeActor (String name) {

		game.partyChanged = false;
		// Index 0 is never checked or removed. After a removal, i is stepped back, so the entry
		// that moves into slot i is checked too.
		for (int i = 1; i < GameCanvas.actors.size; i++) {
			ActionSlot m1 = (ActionSlot) GameCanvas.actors.getById(i);
			if (m1.name.equals(name)) {
				GameCanvas.actors.removeById(i--);
				// keep the shared resources while another actor still uses this id
				for (int j = 1; j < GameCanvas.actors.size; j++) {
					ActionSlot m = (ActionSlot) GameCanvas.actors.getById(j);
					if (m1.spriteId == m.spriteId)
						return;
				}
				// The cache entry is keyed by the sprite file for this id, and release frees the
				// actor's own resources.
				GameCanvas.imageCache.remove(ActionSlot.spriteFiles[m1.spriteId]);
				m1.release();
			}
			m1 = null;
		}
	}

	/**
	 * Adds the skill in battle data. With a message, the text names the member found by sprite id
	 * and the skill name from SpriteEffect.skillNames, between '#' and '^', using timeout 0.
	 */
	void learnSkill (byte memberId, byte skillId, boolean isMessage) {
		game.battle.addSkill(memberId, skillId);
		if (isMessage) {
			showMessageFlagged("" + findActorById(memberId).name + "领悟了新技能 ：" +
							   "#" + SpriteEffect.skillNames[skillId] + "^",
							   0, true, false, false);

		}
	}

	/**
	 * Adds num to stone counter id. With a message, the panel uses timeout 0 and closes on a key.
	 */
	void addStones (int id, int num, boolean isMessage) {
		game.stoneCounts[id] += num;
		if (isMessage) {
			showMessage("得到：" + num + "枚" + GameCanvas.stoneNames[id],
							   0, true, false);
		}
	}

	void addCollectible (int id, int num, boolean isMessage) {
		// An id outside the inventory does nothing. Example: a count of 10 plus 5 gives 15, while
		// 18 plus 5 is capped at 20.
		if (id >= 0 && id < GameCanvas.inventory.length) {
			// A count that would reach 20 or more is capped at 20.
			if (GameCanvas.inventory[id] < 20 - num)
				GameCanvas.inventory[id] += num;
			else
				GameCanvas.inventory[id] = 20;
			// Collecting item 41 also sets the script variable eye to 2.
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
	/**
	 * Stores the two pan amounts and the pan step, enters game state 23 and holds the script.
	 */
	void setTarget(int idx, int type, int property) {
		game.panRemainingX = idx;
		game.panRemainingY = type;
		game.deltaStep = property;
		GameCanvas.state = 23;
		setState(SCRIPT_WAIT_DIALOG_CLOSE);
	}
	void addPlayerItem (int attr, boolean isMessage) {
		int id = 0;

		// attr is not used: item 0 is always given. The count does not grow beyond 20.

		if (id >= 0 && id < GameCanvas.inventory.length) {
			if (GameCanvas.inventory[id] < 20)
				GameCanvas.inventory[id] += 1;
			if (isMessage) {
				showMessage("得到：" + GameCanvas.itemNames[id],
							1000, true, false);
			}
		}
	}

	/**
	 * Returns the first index whose actor name equals the given name, or -1.
	 */
	int findActorIndex (String name, int scope) {
		IdPool pool = GameCanvas.actors;
		// A scope of 0 searches the party; any other value searches all actors. The index
		// returned belongs to the list that was searched.
		if (scope == 0)
			pool = GameCanvas.partyMembers;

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

	/**
	 * Matches on spriteId, not list position. A negative id, no match or any exception gives null.
	 */
	ActionSlot findActorById (int id) {
		try {
			if (id < 0)
				return null;

			for (int i = 0; i < GameCanvas.actors.getSize(); i++) {
				if ( ( (ActionSlot) GameCanvas.actors.getById(i)).spriteId == id) {
					return (ActionSlot) GameCanvas.actors.getById(i);
				}
			}

		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Returns the first actor with this exact name. A null name or no match gives null.
	 */
	ActionSlot findActorByName (String name  ) {
		if (name == null)
			return null;
		for (int i = 0; i < GameCanvas.actors.getSize(); i++) {

			if ( ( (ActionSlot) GameCanvas.actors.getById(i)).name.equals(name)) {
				return (ActionSlot) GameCanvas.actors.getById(i);

			}
		}
		return null;
	}




	/**
	 * Rebuilds the parallel arrays of party sprite ids and names in party order. Every party
	 * change in this class calls it afterwards.
	 */
	void rebuildActorIds () {

		game.partySpriteIds = null;
		game.partySpriteIds = new int[GameCanvas.partyMembers.size];
		game.partyNames = null;
		game.partyNames = new String[GameCanvas.partyMembers.size];
		for (int i = 0; i < GameCanvas.partyMembers.size; i++) {
			ActionSlot m = (ActionSlot) GameCanvas.partyMembers.getById(i);

			game.partySpriteIds[i] = m.spriteId;

			game.partyNames[i] = m.name;
		}

	}

	/**
	 * Joining puts the actor on layer 0. Leaving removes it from the party, puts it on layer 2 and
	 * makes it not movable. Unless isShow is set, followers from index 1 jump to trail slots 4, 8,
	 * 12 and so on. needsMove fills the whole trail with the hero's position.
	 */
	void setPartyMember (String name, boolean join, boolean isShow, boolean needsMove) {
		if (join) {
			int index = findActorIndex(name, 1);

			if (index < 0) {
				System.out.println("该npc不存在");
				return;
			}

			// The actor is added to the party unless it is already in it.
			ActionSlot mov = (ActionSlot) GameCanvas.actors.getById(index);
			mov.layer = 0;
			if (findActorIndex(name, 0) < 0)
				GameCanvas.partyMembers.add(mov);
			mov = null;
		}else {
			int index = findActorIndex(name, 0);
			if (index < 0)
				return;

			GameCanvas.partyMembers.removeById(index);

			int actorIndex = findActorIndex(name, 1);
			((ActionSlot) GameCanvas.actors.getById(actorIndex)).layer=2;
			((ActionSlot) GameCanvas.actors.getById(actorIndex)).movable = false;
		}
		rebuildActorIds();

		if (!isShow) {
			for (int i = 1; i < GameCanvas.partyMembers.getSize(); i++) {
				ActionSlot mov = (ActionSlot) GameCanvas.partyMembers.getById(i);

				mov.posX = game.trailHistory[i * 4][0];
				mov.posY = game.trailHistory[i * 4][1];
				mov.direction = ( (byte) game.trailHistory[i * 4][2]);
			}
		}
		if (needsMove) {
		   for (int i = game.trailHistory.length - 1; i > 0; i--) {
			game.trailHistory[i][0] = GameCanvas.hero.posX;
			game.trailHistory[i][1] = GameCanvas.hero.posY;
		   }
		   game.trailHistory[0][0] = GameCanvas.hero.posX;
		   game.trailHistory[0][1] = GameCanvas.hero.posY;

		}
	}

	/**
	 * Calls moveHero times times in the same direction; 0 or a negative count does nothing.
	 */
	void repeatStep (int dir, int times) {
		for (int i = 0; i < times; i++)
			game.moveHero(dir);
	}

	void makeLeader (int id) {
		int size = GameCanvas.partyMembers.size;
		int[] partyIds = new int[size];
		int leaderId = 0;
		// The member whose id matches is moved to slot 0, and the previous leader takes that
		// member's old slot. If no id matches, the leader keeps slot 0.
		for (int i = 0; i < size; i++) {
			ActionSlot mov = (ActionSlot) GameCanvas.partyMembers.getById(i);
			if (i == 0) {
				leaderId = mov.spriteId;
				partyIds[0] = leaderId;
				continue;
			}

			// Example: party ids [1, 5, 7] and id 7 give [7, 5, 1].
			if (mov.spriteId == id) {
				partyIds[0] = mov.spriteId;
				partyIds[i] = leaderId;
			}
			else {
				partyIds[i] = mov.spriteId;
			}
			mov = null;
		}

		// Rebuilds the party from actors in the new id order. Each actor whose sprite id matches
		// is appended, so two actors sharing an id would both join.
		GameCanvas.partyMembers.reset();
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < GameCanvas.actors.size; j++) {
				ActionSlot mov = (ActionSlot) GameCanvas.actors.getById(j);

				if (partyIds[i] == mov.spriteId)
					GameCanvas.partyMembers.add(mov);
				mov = null;
			}
		}
		rebuildActorIds();


	}


	/**
	 * These codes are declared after the methods. 0x28 and 0x29 fill the gap between 0x27 and
	 * 0x2a.
	 */
	static final int CMD_ClearImages = 0x36;
	static final int CMD_SetBackMp3_2 = 0x28;
	static final int CMD_SetSaveNum_2 = 0x29;
	
}
