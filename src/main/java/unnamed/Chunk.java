/*
 * Parses a byte array into a tree of typed chunks and decodes each chunk's payload into its value
 * field. parse reads the root type id, createChunk makes a node only for a known id, and
 * readContent reads that node's payload from the shared ByteReader by type, recursing into nested
 * chunks in stream order. Type 1 builds an Entity and type 10 builds an Actor, while types 3 to 8
 * hold plain values. An IOException stops reading, is logged, and leaves whatever tree was already
 * built.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class Chunk {

	/**
	 * Set by addChild, so every chunk added as a child points back to the chunk that read it.
	 */
	public Chunk parent;
	private Vector children;
	private short chunkId;
	public Object value;
	
	private Chunk(short id) {
		this.chunkId = id;
		children = new Vector(4);
	}
	
	public void addChild(Chunk child) {
		Log.checkCondition(child != null, "tried to add NULL chunk object to chunk's children");
		children.addElement(child);
		child.parent = this;
	}
	
	public short getChunkId() {
		return chunkId;
	}
	
	public Object getValue() {
		return value;
	}
	
	public Vector getChildren() {
		return children;
	}
	
	/**
	 * Returns null when the root id is unknown. Because root is assigned before readContent, a
	 * read failure still returns the partly filled root. The reader is closed in every case.
	 */
	public static Chunk parse(byte[] data) {
		Chunk root = null;
		ByteReader reader = new ByteReader(data);
		try {
			short rootId = reader.readShort();
			root = Chunk.createChunk(rootId);
			if (root != null) {
				root.readContent(reader);
			}
		} catch (IOException e) {
			Log.error("failed to parse chunks tree - something was wrong");
		} finally {
			//close stream
			reader.close();
		}
		return root;
	}
	
	/**
	 * Consumes this chunk's payload from the current reader position, so the order of reads below
	 * must match the byte layout exactly.
	 */
	private void readContent(ByteReader reader) throws IOException {
		Chunk chunk;
		switch (this.chunkId) {
		case -205:
			// container: child chunks until the end of the data
			while (!reader.isAtEnd()) {
				chunk = Chunk.createChunk(reader.readShort());
				if (chunk != null) {
					this.addChild(chunk);
					chunk.parent = this;
					chunk.readContent(reader);
				}
			}
			break;
		case 1:
			// entity: id, group, child count, raw data, then the child chunks
			short id = reader.readShort();
			short groupId = reader.readShort();
			short childCount = reader.readShort();
			int dataSize = reader.readInt();
			byte[] data = null;
			// A size of zero or less leaves data null, and loadData is then skipped.
			if (dataSize > 0) {
				data = new byte[dataSize];
				for (int i = 0; i < dataSize; i++) {
					data[i] = reader.readByte();
				}
			}
			for (int i = 0; i < childCount; i++) {
				short childId = reader.readShort();
				chunk = Chunk.createChunk(childId);
				if (chunk != null) {
					// Only entity or statement chunks may nest here; any other id, or an unknown
					// one, aborts the whole parse with an IOException.
					if (childId == 2 || childId == 1) {
						this.addChild(chunk);
						chunk.parent = this;
						chunk.readContent(reader);
					} else {
						throw new IOException("1");
					}
				} else {
					throw new IOException("1");
				}
			}
			// The entity is created after all its children are read, so statement values are
			// complete when they are replayed as messages in child order.
			Entity entity = Entity.createEntity(id);
			entity.group = groupId;
			if (data != null) {
				entity.loadData(data);
			}
			//handle all the messages received along with this entity creation
			for (int i = 0; i < this.children.size(); i++) {
				chunk = (Chunk) this.children.elementAt(i);
				if (chunk.getChunkId() == 2) {
					// A statement chunk's value is {Short statementId, Chunk payload}, set in case
					// 2.
					Object[] msgBlock = (Object[]) chunk.value;
					entity.handleMessage(((Short) msgBlock[0]).shortValue(), ((Chunk) msgBlock[1]).value);
				}
			}
			this.value = entity;
			break;
		case 2:
			//statement, everything underneath
			short statementId = reader.readShort();
			chunk = Chunk.createChunk(reader.readShort());
			if (chunk != null) {
				this.addChild(chunk);
				chunk.parent = this;
				chunk.readContent(reader);
				this.value = new Object[] { new Short(statementId), chunk };
			} else {
					throw new IOException("2");
			}
			break;
		case 3:
			byte b = reader.readByte();
			this.value = new Byte(b);
			break;
		case 4:
			short s = reader.readShort();
			this.value = new Short(s);
			break;
		case 5:
			int i = reader.readInt();
			this.value = new Integer(i);
			break;
		case 6:
			int intpart = reader.readInt();
			int fracpart = reader.readInt();
			// The two parts are kept as a two-int array and are never combined into one number.
			this.value = new int[] { intpart, fracpart };
			break;
		case 7:
			byte bVal = reader.readByte();
			// Any nonzero byte reads as true.
			this.value = new Boolean(bVal != 0);
			break;
		case 8:
			short length = reader.readShort();
			// The length counts chars, and each char comes from one readChar call.
			char[] chars = new char[length];
			for (int j = 0; j < length; j++) {
				chars[j] = reader.readChar();
			}
			this.value = new String(chars);
			break;
		case 10:
                    id = reader.readShort();
                    short actorId = reader.readShort();
                    short tileX = reader.readShort();
                    short tileY = reader.readShort();
                    byte kind = reader.readByte();
                    
                    Actor actor = GameCore.gameElements.createInstance(id, actorId);
                    if (actor != null) {
                        // Message 58 receives the tile position as {x, y}. If createInstance returns
                        // null, value stays null.
                        actor.handleMessage(58, new int[] {tileX, tileY});
                        actor.kind = kind;
                    }
                    this.value = actor;
                    break;
		default:
			Log.error(new StringBuffer().append("parsing chunk type not implemetned, type: ")
					.append(this.chunkId).toString());
			break;
		}
	}
	
	/**
	 * Logs unknown ids and returns null, and each caller handles that null differently.
	 */
	private static Chunk createChunk(short chunkId) {
		Chunk chunk = null;
		switch (chunkId) {
		//implemented chunks
		case -205:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 10:
			chunk = new Chunk(chunkId);
			break;
		default:
			Log.error(new StringBuffer().append("creatChunk doesn't handle chunks of ID: ").append(
					chunkId).toString());
		}
		return chunk;
	}
	
}
