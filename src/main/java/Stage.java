import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stage's script, read from /bin/stageN.bin. The script is a list of events, each a list of
 * commands; update runs the current event's next command. Every event ends with a trigger armed
 * (goal, distance or kill) or a stage change, and a trigger starts the event it names.
 * <p>
 * File layout: byte string count, that many UTF strings; byte event count; per event a byte
 * command count; per command byte opcode, byte argument count, that many ints. Text arguments are
 * indexes into the strings.
 */
public final class Stage {
    /** who, side, name, text: a speaker dialog. */
    static final int DIALOG = 1;
    /** text: a narration box that holds the script until a key closes it. */
    static final int MESSAGE = 2;
    /** world x of the goal. */
    static final int GOAL = 3;
    /** event started at the goal. */
    static final int GOAL_EVENT = 4;
    /** distance, event: started once the distance is marched. */
    static final int DISTANCE = 5;
    /** monster kind, event: started when that monster dies; bosses are shielded until MARK. */
    static final int KILL = 6;
    static final int MARK = 7;
    static final int UNMARK = 8;
    /** monster kind to take off the field. */
    static final int REMOVE = 9;
    /** command pattern 0..4 that rhythm mode teaches. */
    static final int RHYTHM = 10;
    /** 1 turns the timed hazards on, 0 off. */
    static final int HAZARDS = 11;
    /** hero id that joins. */
    static final int JOIN = 12;
    /** item id put into the bag. */
    static final int GIVE = 13;
    /** stage number to load. */
    static final int LOAD_STAGE = 14;
    /** back to the main menu. */
    static final int END = 15;

    private String[] strings;
    /**
     * events[e][c] is command c of event e: the opcode, then its arguments.
     */
    int[][][] events;
    private int event = -1;
    private int command;

    public void load(final int n) {
        final InputStream in = this.getClass().getResourceAsStream("/bin/stage" + n + ".bin");
        try {
            final DataInputStream data = new DataInputStream(in);
            this.strings = new String[data.readByte()];
            for (int i = 0; i < this.strings.length; ++i) {
                this.strings[i] = data.readUTF();
            }
            this.events = new int[data.readByte()][][];
            for (int e = 0; e < this.events.length; ++e) {
                this.events[e] = new int[data.readByte()][];
                for (int c = 0; c < this.events[e].length; ++c) {
                    final int op = data.readByte();
                    this.events[e][c] = new int[data.readByte() + 1];
                    this.events[e][c][0] = op;
                    for (int a = 1; a < this.events[e][c].length; ++a) {
                        this.events[e][c][a] = data.readInt();
                    }
                }
            }
            in.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.event = -1;
    }

    /**
     * Starts event e at its first command; a negative e stops the script.
     */
    public void gotoEvent(final byte e) {
        this.event = e;
        this.command = 0;
    }

    /**
     * Runs the current event's next command. The command is stepped past before it runs, since
     * LOAD_STAGE reloads the script.
     */
    public void update(final GameCanvas canvas) {
        if (this.event < 0 || this.command >= this.events[this.event].length) {
            return;
        }
        final int[] c = this.events[this.event][this.command++];
        switch (c[0]) {
            case Stage.DIALOG: {
                canvas.showSpeakerDialog((byte) 0, c[1], c[2], (byte) 0, this.strings[c[3]], this.strings[c[4]]);
                break;
            }
            case Stage.MESSAGE: {
                canvas.showMessage(this.strings[c[1]], true);
                GameCanvas.dialogOpen = false;
                GameCanvas.battleState = 6;
                GameCanvas.pendingAction = 2;
                break;
            }
            case Stage.GOAL: {
                GameCanvas.setGoal(c[1]);
                break;
            }
            case Stage.GOAL_EVENT: {
                GameCanvas.setGoalEvent((byte) c[1]);
                break;
            }
            case Stage.DISTANCE: {
                canvas.setDistanceEvent(c[1], (byte) c[2]);
                break;
            }
            case Stage.KILL: {
                canvas.setTarget(c[1], c[2]);
                break;
            }
            case Stage.MARK: {
                GameCanvas.markEnemies();
                break;
            }
            case Stage.UNMARK: {
                GameCanvas.unmarkEnemies();
                break;
            }
            case Stage.REMOVE: {
                canvas.removeEnemyByKind(c[1]);
                break;
            }
            case Stage.RHYTHM: {
                canvas.startBattleRhythm(c[1]);
                break;
            }
            case Stage.HAZARDS: {
                canvas.setHazards((byte) c[1]);
                break;
            }
            case Stage.JOIN: {
                GameCanvas.addCharacter(c[1]);
                break;
            }
            case Stage.GIVE: {
                GameCanvas.addToBag(c[1]);
                break;
            }
            case Stage.LOAD_STAGE: {
                canvas.loadStage(c[1]);
                break;
            }
            case Stage.END: {
                GameCanvas.resetToMap();
                break;
            }
        }
    }
}
