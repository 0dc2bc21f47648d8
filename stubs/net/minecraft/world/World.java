// Stand-in for Minecraft's net.minecraft.world.World: blocks and tile entities by position.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ChunkCoordinates;

/** A world: blocks with metadata and tile entities by position, the total time, and ticking of its tiles. */
public class World implements IBlockAccess {

    private record Pos(int x, int y, int z) {
    }

    public final boolean field_72995_K;
    public final WorldProvider field_73011_w = new WorldProvider();
    private final Map<Pos, Block> blocks = new LinkedHashMap<>();
    private final Map<Pos, Integer> metas = new HashMap<>();
    private final Map<Pos, TileEntity> tiles = new LinkedHashMap<>();
    private long totalTime;

    public World(final int dimension, final boolean isRemote) {
        field_73011_w.field_76574_g = dimension;
        field_72995_K = isRemote;
    }

    @Override
    public Block func_147439_a(final int x, final int y, final int z) {
        return blocks.getOrDefault(new Pos(x, y, z), Blocks.field_150350_a);
    }

    @Override
    public int func_72805_g(final int x, final int y, final int z) {
        return metas.getOrDefault(new Pos(x, y, z), 0);
    }

    @Override
    public TileEntity func_147438_o(final int x, final int y, final int z) {
        return tiles.get(new Pos(x, y, z));
    }

    /** Places the block: the old tile is removed, a new one created if the block has one, neighbours are told. */
    public boolean func_147465_d(final int x, final int y, final int z, final Block block, final int meta, final int flags) {
        // The flags argument is ignored and a block can be stored at any coordinate, so neighbours
        // are always told. Minecraft's setBlock instead uses the flags to choose neighbour and
        // client updates, and refuses heights outside the world.
        final Pos pos = new Pos(x, y, z);
        if (func_147439_a(x, y, z) == block && func_72805_g(x, y, z) == meta) {
            return false;
        }
        func_147475_p(x, y, z);
        if (block == Blocks.field_150350_a) {
            blocks.remove(pos);
            metas.remove(pos);
        } else {
            blocks.put(pos, block);
            metas.put(pos, meta);
        }
        if (block.hasTileEntity(meta)) {
            final TileEntity te = block.createTileEntity(this, meta);
            if (te != null) {
                func_147455_a(x, y, z, te);
            }
        }
        notifyNeighbors(x, y, z, block);
        return true;
    }

    public boolean func_147468_f(final int x, final int y, final int z) {
        return func_147465_d(x, y, z, Blocks.field_150350_a, 0, 3);
    }

    private void notifyNeighbors(final int x, final int y, final int z, final Block changed) {
        final int[][] offsets = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};
        for (int[] o : offsets) {
            func_147439_a(x + o[0], y + o[1], z + o[2]).func_149695_a(this, x + o[0], y + o[1], z + o[2], changed);
        }
    }

    /** Puts the tile at the position (replacing and invalidating an old one) and validates it. */
    public void func_147455_a(final int x, final int y, final int z, final TileEntity te) {
        final TileEntity old = tiles.get(new Pos(x, y, z));
        if (old != null && old != te) {
            old.func_145843_s();
        }
        te.func_145834_a(this);
        te.field_145851_c = x;
        te.field_145848_d = y;
        te.field_145849_e = z;
        tiles.put(new Pos(x, y, z), te);
        te.func_145829_t();
    }

    public void func_147475_p(final int x, final int y, final int z) {
        final TileEntity te = tiles.remove(new Pos(x, y, z));
        if (te != null) {
            te.func_145843_s();
        }
    }

    /** Ticks every valid tile that wants updates. */
    public void func_72939_s() {
        // Only tile entities are ticked here. Minecraft's updateEntities also updates entities and
        // drops invalid tiles from its list.
        for (TileEntity te : new ArrayList<>(tiles.values())) {
            if (!te.func_145837_r() && te.canUpdate()
                && tiles.get(new Pos(te.field_145851_c, te.field_145848_d, te.field_145849_e)) == te) {
                te.func_145845_h();
            }
        }
    }

    /** Advances the world's clock by one tick. */
    public void func_72835_b() {
        // Only the total time advances here. Minecraft's tick also runs weather and other per-tick
        // world updates.
        totalTime++;
    }

    public long func_82737_E() {
        return totalTime;
    }

    public ChunkCoordinates func_72861_E() {
        // This is a fixed point, unlike Minecraft, which reads the spawn from the world's saved
        // info.
        return new ChunkCoordinates(0, 64, 0);
    }

    /** Saves every block by its registered name with its metadata, and every tile entity's NBT. */
    public void writeTo(final NBTTagCompound data) {
        final NBTTagList placed = new NBTTagList();
        for (Map.Entry<Pos, Block> e : blocks.entrySet()) {
            final NBTTagCompound b = new NBTTagCompound();
            b.func_74778_a("block", Block.field_149771_c.func_148750_c(e.getValue()));
            b.func_74768_a("x", e.getKey().x());
            b.func_74768_a("y", e.getKey().y());
            b.func_74768_a("z", e.getKey().z());
            b.func_74768_a("meta", metas.get(e.getKey()));
            placed.func_74742_a(b);
        }
        data.func_74782_a("blocks", placed);
        final NBTTagList saved = new NBTTagList();
        for (TileEntity te : tiles.values()) {
            final NBTTagCompound t = new NBTTagCompound();
            te.func_145841_b(t);
            saved.func_74742_a(t);
        }
        data.func_74782_a("tiles", saved);
    }

    /** Puts back what {@link #writeTo} saved: the blocks, then each tile made from its NBT and validated in place. */
    public void readFrom(final NBTTagCompound data) {
        final NBTTagList placed = data.func_150295_c("blocks", 10);
        for (int i = 0; i < placed.func_74745_c(); i++) {
            final NBTTagCompound b = placed.func_150305_b(i);
            final Object block = Block.field_149771_c.func_82594_a(b.func_74779_i("block"));
            if (block instanceof Block) {
                final Pos pos = new Pos(b.func_74762_e("x"), b.func_74762_e("y"), b.func_74762_e("z"));
                blocks.put(pos, (Block) block);
                metas.put(pos, b.func_74762_e("meta"));
            }
        }
        final NBTTagList saved = data.func_150295_c("tiles", 10);
        for (int i = 0; i < saved.func_74745_c(); i++) {
            final TileEntity te = TileEntity.func_145827_c(saved.func_150305_b(i));
            if (te != null) {
                func_147455_a(te.field_145851_c, te.field_145848_d, te.field_145849_e, te);
            }
        }
    }
}
