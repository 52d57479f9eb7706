/*
 * Implements an exFAT volume on top of the ScsiFs sector layer. init reads and checks the boot
 * sector and its checksum, derives the volume geometry, finds the allocation bitmap's cluster
 * chain through the root directory and opens the root. Single-cluster writes go through a
 * one-cluster write-back cache. FAT entries pass through a one-sector buffer into a 32 KiB run of
 * consecutive sectors, and bitmap bits pass through a one-cluster buffer into a similar run of
 * bitmap clusters. allocateCluster links FAT entries and sets bitmap bits using free cluster
 * numbers gathered by scanFreeClusters, and flush pushes every buffered layer to disk.
 */
package jp.co.calvero.fs;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * exFAT ファイルシステムのクラス
 */
public class ExFatFs extends ScsiFs {
//===============================================================================================
    // 各メンバ変数 ====================================================================================

/**
 * セクタサイズ
 */
    private int m_bytesPerSector;

/**
 * パーティションの先頭セクタの絶対アドレス
 */
    private long m_partitionOffset = 0;

/**
 * このパーティションのセクタ数
 */
    private long m_volumeLength = 0;

/**
 * FAT の先頭セクタの相対アドレス
 */
    private int m_fatOffset = 0;

/**
 * FAT のセクタ数
 */
    private int m_fatLength = 0;

/**
 * クラスタヒープの先頭セクタの相対アドレス
 */
    private int m_clusterHeapOffset = 0;

/**
 * クラスタの総数
 */
    private int m_clusterCount = 0;

/**
 * ルートディレクトリの先頭クラスタ番号
 */
    private int m_firstClusterOfRootDirectory = 0;

/**
 * FAT の数
 */
    private int m_numberOfFat = 0; 

/**
 * １クラスタあたりのセクタ数
 */
    private int m_sectorsPerCluster;

/**
 * ルートディレクトリのファイル（フォルダ）リスト
 */
    private ExFatDirectory m_root;

/**
 * ＦＡＴのセクタバッファ
 */
    private byte[] m_fatBuffer;

/**
 * ＦＡＴのセクタバッファに格納されているLBA
 */
    private long m_fatBufferLBA;

/**
 * ＦＡＴのセクタバッファが更新済みかどうか
 */
    private boolean m_isDirtyFatBuffer;

/**
 * ＦＡＴのキャッシュ本体
 */
    private byte[] m_fatCache;

/**
 * ＦＡＴのキャッシュ本体のセクタ数
 */
    private int m_fatCacheCNT;

/**
 * ＦＡＴのキャッシュされた先頭LBA
 */
    private long m_fatCacheLBA;

/**
 * ＦＡＴのキャッシュされた連続セクタ数
 */
    private int m_fatCacheContinual;

/**
 * ＦＡＴセクタ更新時にセマフォで排他制御する
 */
    private Semaphore m_fatCacheSemaphore;

/**
 * クラスタキャッシュ
 */
    private byte[] m_cache;

/**
 * キャッシュされたクラスタ番号
 */
    private int m_cacheCluster;

/**
 * ライトクラスターキャッシュ更新時にセマフォで排他制御する
 */
    private Semaphore m_cacheSemaphore;

/**
 *  １クラスタあたりのバイト数
 */
    private int m_bytesPerCluster;

/**
 * クラスタ使用状況のバッファ
 */
    private byte[] m_bitmapBuffer;

/**
 * クラスタ使用状況のバッファに格納されているクラスタ番号
 */
    private int m_bitmapBufferCluster;

/**
 * クラスタ使用状況のキャッシュ
 */
    private byte[] m_bitmapCache;

/**
 * クラスタ使用状況の本体キャッシュのクラスタ数
 */
    private int m_bitmapCacheCNT;

/**
 * クラスタ使用状況のキャッシュに格納済みのクラスタ番号
 */
    private int m_bitmapCacheCluster;

/**
 * クラスタ使用状況のキャッシュに格納済みの連続クラスタ数
 */
    private int m_bitmapCacheContinual;

/**
 * クラスタ使用状況の更新時にセマフォで排他制御する
 */
    private Semaphore m_bitmapCacheSemaphore;

/**
 * クラスタ使用状況(ビットマップ)のクラスタチェーン
 */
    private int[] m_bitmapChain;

/**
 * ブートセクタの内容
 */
    private byte[] m_bootSector;

/**
 * オリジナルの空きクラスタ数
 */
    private int m_freeClustersOrg;

/**
 * 空きクラスター数
 */
    private int m_freeClusters;

/**
 * 空きクラスタースキャンのスキャン完了位置
 */
    private int m_freeScan;

/**
 * 空きクラスタースキャンのバックグランド処理を排他する
 */
    private Semaphore m_scanSemaphore;

/**
 * 空きクラスタースキャンのバックグランド処理に於いて,空きクラスターとして発見したものを入れる
 */
    final int FREE_CLUSTER_NUMBERS_MAX = 1024;
    /**
     * Holds the free cluster numbers found by the last scan. A zero slot is empty or already
     * handed out, which works because valid cluster numbers start at 2. allocateCluster takes
     * entries from the front, and scanFreeClusters clears and refills the whole array; both do
     * this under m_scanSemaphore.
     */
    private int m_freeClusterNumbers[] = new int[FREE_CLUSTER_NUMBERS_MAX];

/**
 * クラスタ使用状況のバッファが更新済みかどうか
 */
    private boolean m_isDirtyBitmapBuffer;

    // exFAT ファイルシステムに固有の定数 =========================
    /**
     * ファイルの中身やFAT、ディレクトリなど特に意味の無いクラスタ番号
     */
    static final int CLUSTER_NUMBER_EMPTY = 0;

    /**
     * 有効なクラスタ番号には開始と終了が存在する
     */
    static final int CLUSTER_NUMBER_START = 2;
    /**
     * As an int, -1 is 0xFFFFFFFF. It is written into FAT entries to end a chain and stored in
     * m_cacheCluster to mean no cluster is cached. isValidClusterNumber compares unsigned, so it
     * always rejects this value.
     */
    static final int CLUSTER_NUMBER_END = -1;

    /**
     * この範囲より小さいクラスタ番号は予約されている
     */
    static final int CLUSTER_NUMBER_MAX = -10;

    /**
     * クラスタ番号不正時
     */
    static final int CLUSTER_NUMBER_BAD = -9;

// 各メンバ関数 ======================================================================================

/**
 * コンストラクタ
 *
 * @param dev SCSIデバイス
 */
    public ExFatFs(ScsiDisk dev) {
        super(dev);
        // All-zero slots mean no free cluster is recorded, so the first allocateCluster call finds
        // nothing and triggers a scan. A m_freeScan of 0 makes that scan start from
        // scanLastNonZeroCluster.
        Arrays.fill(m_freeClusterNumbers, 0);
        m_freeScan = 0;
    }

/**
 * コンストラクタ
 *
 * @param dev ScsiDisk Object
 * @param ofs 先頭のLBA
 * @param size パーティションのセクター数（０で無視されます）
 */
    public ExFatFs(ScsiDisk dev, long ofs, long size) {
        super(dev, ofs, size);
        Arrays.fill(m_freeClusterNumbers, 0);
        m_freeScan = 0;
    }

/**
 * ルートディレクトリ情報を取得する
 *
 * @return ルートディレクトリ情報
 */
    @Override
    public ExFatDirectory getRootDirectory() {
        // Stays null until init has opened the root directory.
        return m_root;
    }

/**
 * クラスタサイズを取得する
 *
 * @return クラスタサイズ（バイト）
 */
    @Override
    public int getClusterSize() {
        // Set by init to bytes per sector times sectors per cluster, and zero before init.
        return m_bytesPerCluster;
    }

/**
 * 1クラスタあたりのセクタ数を取得する
 *
 * @return 1クラスタあたりのセクタ数
 */
    public int getSectorsPerCluster() {
        return m_sectorsPerCluster;
    }

/**
 * １セクタあたりのバイト数を取得する
 *
 * @return １セクタあたりのバイト数
 */
    public int getFsSectorSize() {
        return m_bytesPerSector;
    }

/**
 * クラスタ番号の有効性を確認する
 *
 * @param cluster_no クラスタ番号
 * @return クラスタ番号が有効であるならtrue,無効ならfalse
 */
    public boolean isValidClusterNumber(int cluster_no) {
        // 符号なしとして比較する
        long cluster = cluster_no & 0xffffffffL;
        // Both sides are widened to unsigned 32-bit values, so negative markers such as
        // CLUSTER_NUMBER_END read as huge numbers and fail. The valid range is 2 to
        // m_clusterCount+1; with 1000 clusters, 2 through 1001 pass and 0, 1 and 1002 fail.
        return ((CLUSTER_NUMBER_START <= cluster)
        && (cluster < ((m_clusterCount + (long) CLUSTER_NUMBER_START) & 0xffffffffL))
    );
    }

/**
 * 指定クラスタの実体セクタ位置を求める
 *
 * @param clus クラスタ番号
 * @return 指定クラスタに対応するセクタ位置
 */
    public long _clus2secn(int clus) {
        // The heap begins with cluster 2, so cluster c lies (c-2) clusters past
        // m_clusterHeapOffset. For example, a heap offset of 2048, 8 sectors per cluster and
        // cluster 5 give 2048 + 3*8 = 2072. The long cast keeps the product from overflowing int
        // on large volumes.
        return m_clusterHeapOffset + (long)(clus - CLUSTER_NUMBER_START) * m_sectorsPerCluster;
    }

/**
 * 指定クラスタの内容を読み出す
 *
 * @param clus_num クラスタ番号
 * @return ステータス
 * @param buf 読み出し先バッファ
 */
    public ScsiFsStatus readCluster(int clus_num, byte[] buf) {
        // Wraps the array at offset 0, so the array must hold at least one full cluster.
        return readCluster(clus_num, new BytePtr(buf, 0));
    }

/**
 * 指定クラスタの内容を読み出す（ポインタ付き）
 *
 * @param clus_num クラスタ番号
 * @return ステータス
 * @param bp 読み出し先バッファ
 */
    public ScsiFsStatus readCluster(int clus_num, BytePtr bp) {
        ScsiFsStatus status = null;
        try {
            // Holding the semaphore stops a concurrent writeCluster from swapping the cached
            // cluster while it is compared and copied.
            m_cacheSemaphore.acquire();
            // A cluster written by the single-cluster writeCluster may exist only in m_cache until
            // it is displaced or flushed. It must therefore be served from the cache, because the
            // disk copy can be older.
            if(clus_num == m_cacheCluster) {
                // キャッシュを返す
                ByteArray.memcpy(bp, m_cache, m_bytesPerCluster);
                status =  new ScsiFsStatus(0);
            } else {
                // キャッシュなし
                status = readSector(_clus2secn(clus_num), m_sectorsPerCluster, bp);
            }
            m_cacheSemaphore.release();
        } catch(InterruptedException e) {
            // An interrupted acquire means the semaphore was never taken, so no release happens on
            // this path and only the error status is returned.
            status = new ScsiFsStatus(10);
            e.printStackTrace();
        }
        return status;
    }

/**
 * 指定クラスタの内容を読み出す（N クラスタ連続）
 *
 * @param clus_num クラスタ番号
 * @param cluster_number_continuals 読み出すクラスタ数
 * @param bp 読み出し先バッファ
 * @return ステータス
 */
    public ScsiFsStatus readCluster(int clus_num, int cluster_number_continuals, BytePtr bp) {
        ScsiFsStatus status;
        try {
            m_cacheSemaphore.acquire();

            // 読み込み後、範囲内にキャッシュされたクラスタがあればキャッシュを返す
            status = readSector(_clus2secn(clus_num), m_sectorsPerCluster * cluster_number_continuals, bp);
            if(status.isSuccess() && (clus_num <= m_cacheCluster) && (m_cacheCluster < clus_num + cluster_number_continuals)
              && m_cacheCluster != CLUSTER_NUMBER_END) {
                ByteArray.memcpy(bp.m_buf, bp.m_ofs + (m_cacheCluster - clus_num) * m_bytesPerCluster, m_cache, 0, m_bytesPerCluster);
            }
            m_cacheSemaphore.release();
        } catch(InterruptedException e) {
            status = new ScsiFsStatus(10);
            e.printStackTrace();
        }
        return status;
    }

/**
 * 指定クラスタに内容を書き込む
 *
 * @param clus_num クラスタ番号
 * @param buf 書き込む内容のバッファ
 * @return ステータス
 */
    public ScsiFsStatus writeCluster(int clus_num, byte[] buf) {
        return writeCluster(clus_num, new BytePtr(buf, 0));
    }

/**
 * 指定クラスタに内容を書き込む（ポインタ付き）
 *
 * @param clus_num クラスタ番号
 * @param bp 書き込む内容のバッファ
 * @return ステータス
 */
    public ScsiFsStatus writeCluster(int clus_num, BytePtr bp) {
        // Single-cluster writes are deferred: the data is copied into m_cache and reaches disk
        // only when another cluster displaces it or flush runs. Writing the same cluster again
        // just overwrites the cache, with no disk access.
        ScsiFsStatus status =  new ScsiFsStatus(0);
        try {
            m_cacheSemaphore.acquire();
            // Before a different cluster takes the cache, the one held now is written out. If that
            // write fails, the cache keeps the old cluster, the new data is not stored and the
            // failing status is returned.
            if(clus_num != m_cacheCluster && m_cacheCluster != CLUSTER_NUMBER_END) {
                // キャッシュのクラスタ以外への書き込み
                status = writeSector(_clus2secn(m_cacheCluster), m_sectorsPerCluster, m_cache);
            }
            if(status.isSuccess()) {
                m_cacheCluster = clus_num;
                ByteArray.memcpy(m_cache, bp, m_bytesPerCluster);
            }
            setWA();
            m_cacheSemaphore.release();
        } catch(InterruptedException e) {
            status = new ScsiFsStatus(11);
            e.printStackTrace();
        }
        return status;
    }

/**
 * 指定クラスタに内容を書き込む（N クラスタ連続、ポインタ付き）
 *
 * @param clus_num クラスタ番号
 * @param cluster_number_continuals 書き込むクラスタ数
 * @param bp 書き込む内容のバッファ
 * @return ステータス
 */
    public ScsiFsStatus writeCluster(int clus_num, int cluster_number_continuals, BytePtr bp) {
        // Multi-cluster writes go straight to disk and never enter m_cache.
        ScsiFsStatus status = new ScsiFsStatus(0);
        try {
            m_cacheSemaphore.acquire();
            // If the cached cluster lies inside the range, it is written out and the cache is
            // emptied. Without this, a later flush would overwrite the data written below with the
            // older cached copy.
            if((clus_num <= m_cacheCluster) && (m_cacheCluster < clus_num + cluster_number_continuals)
              && m_cacheCluster != CLUSTER_NUMBER_END) {
              status = writeSector(_clus2secn(m_cacheCluster), m_sectorsPerCluster, m_cache);
              m_cacheCluster = CLUSTER_NUMBER_END;
            }
            if(status.isSuccess()) {
                status = writeSector(_clus2secn(clus_num), m_sectorsPerCluster * cluster_number_continuals, bp);
            }
            setWA();
            m_cacheSemaphore.release();
        } catch(InterruptedException e) {
            status = new ScsiFsStatus(11);
            e.printStackTrace();
        }
        return status;
    }

//FAT操作 ============================================================================================

/**
 * FAT１セクタ読み込み
 *
 * @param clus_num クラスタ番号
 * @return ステータス
 */
    private ScsiFsStatus readFatSector(int clus_num) {
        // Each FAT entry is 4 bytes, so entry n lies in sector n*4/bytesPerSector of the FAT. With
        // 512-byte sectors, cluster 300 gives 1200/512 = 2, that is m_fatOffset + 2. The 4L makes
        // the multiply long, so large cluster numbers cannot overflow.
        long lba_calc = m_fatOffset + ( 4L * clus_num ) / m_bytesPerSector;
        ScsiFsStatus status = null;
        try {
            m_fatCacheSemaphore.acquire();
            // Only one FAT sector is buffered. Switching to another sector first moves a dirty
            // buffer into the FAT cache, or its edits would be lost.
            if(m_fatBufferLBA != lba_calc) {
                writeBackFatSector();
                // A m_fatCacheLBA of 0 means the cache is empty. Otherwise the sector is copied
                // from the cache when it lies in [m_fatCacheLBA, m_fatCacheLBA +
                // m_fatCacheContinual), because the cache may hold edits not yet on disk.
                if(     (m_fatCacheLBA != 0)
                    &&  (lba_calc >= m_fatCacheLBA)
                    &&  (lba_calc + 1 <= m_fatCacheLBA + m_fatCacheContinual)
                  ) {
                    // キャッシュから転写
                    ByteArray.memcpy(m_fatBuffer, 0, m_fatCache, (int)(lba_calc - m_fatCacheLBA) * m_bytesPerSector, m_bytesPerSector);
                    m_isDirtyFatBuffer = false;
                    m_fatBufferLBA = lba_calc;
                    status = new ScsiFsStatus(0);
                } else {
                    // 読み込み後、キャッシュ転送は保留
                    status = readSector(lba_calc, 1, m_fatBuffer, 0, true);
                    if(status.isSuccess()) {
                        m_isDirtyFatBuffer = false;
                        m_fatBufferLBA = lba_calc;
                    }
                }
            } else {
                // 読み込み不要
                status = new ScsiFsStatus(0);
            }
            m_fatCacheSemaphore.release();
        } catch(InterruptedException e) {
            status = new ScsiFsStatus(10);
            e.printStackTrace();
        }
        return status;
    }

/**
 * FATセクタバッファをキャッシュに書き戻す
 *
 */
    private void writeBackFatSector() {
        // LBA 0 doubles as "no sector buffered", the value init sets. Dirty edits are merged into
        // m_fatCache instead of being written; only writeBackFatCache issues disk writes.
        if(m_isDirtyFatBuffer && (m_fatBufferLBA != 0)) {
            // 直接へは書き込まない 
            m_isDirtyFatBuffer = false;
            if(m_fatCacheLBA == 0) {
                // 初めて
                ByteArray.memcpy(m_fatCache, 0, m_fatBuffer, 0, m_bytesPerSector);
                // The first sector in an empty cache starts a run of length one.
                m_fatCacheLBA = m_fatBufferLBA;
                m_fatCacheContinual = 1;
            } else if((m_fatBufferLBA >= m_fatCacheLBA) && (m_fatBufferLBA + 1 <= m_fatCacheLBA + m_fatCacheContinual)) {
                // すでにキャッシュ済
                ByteArray.memcpy(
                    m_fatCache,
                    (int)(m_fatBufferLBA - m_fatCacheLBA) * m_bytesPerSector,
                    m_fatBuffer,
                    0,
                    m_bytesPerSector
                );
            } else if((m_fatCacheLBA + m_fatCacheContinual == m_fatBufferLBA) && (m_fatCacheContinual + 1 <= m_fatCacheCNT)) {
                // 未キャッシュ（連続書き）
                 ByteArray.memcpy(
                    m_fatCache,
                    m_fatCacheContinual * m_bytesPerSector,
                    m_fatBuffer,
                    0,
                    m_bytesPerSector
                );
                // The cache grows only by the sector directly after the end of its run, and only
                // while under m_fatCacheCNT sectors (64 at 512 bytes in 32 KiB). It therefore
                // always holds one contiguous run that writeBackFatCache writes in a single call.
                m_fatCacheContinual++;
            } else {
                // 未キャッシュ（非連続書き）
                if(!writeBackFatCache().isSuccess()) {
                    // 書き出せなければキャッシュもバッファも残す
                    m_isDirtyFatBuffer = true;
                    // Setting the dirty flag again keeps the buffered edits for a later attempt,
                    // since m_fatBufferLBA still names the sector.
                    return;
                }
                // After the old run is on disk, the cache restarts with this sector as a run of
                // one.
                ByteArray.memcpy(m_fatCache, 0, m_fatBuffer, 0, m_bytesPerSector);
                m_fatCacheLBA = m_fatBufferLBA;
                m_fatCacheContinual = 1;
            }
            setWA();
        }
    }

/**
 * FATキャッシュをディスクに書き戻す（書き込めなければキャッシュを残す）
 *
 * @return ステータス
 */
    private ScsiFsStatus writeBackFatCache() {
        // An empty cache returns success without I/O. Resetting the LBA and count to 0 only after
        // a successful write keeps the run for the next attempt.
        ScsiFsStatus status = new ScsiFsStatus(0);
        if(m_fatCacheLBA != 0 && (m_fatCacheContinual != 0)) {
          status = writeSector(m_fatCacheLBA, m_fatCacheContinual, m_fatCache, 0, true);
          if(!status.isSuccess()) {
            return status;
          }
          m_fatCacheLBA = 0;
          m_fatCacheContinual = 0;
        }
        return status;
    }

// バッファー ===========================================================================

/**
 * クラスタ使用情報読み込み
 * 成功時は m_bitmapCacheSemaphore を保持したまま返る。呼び出し側が m_bitmapBuffer を使い終えてから解放する。
 *
 * @param clus_num クラスタ番号
 * @return ステータス
 */
    private ScsiFsStatus readBitmapClusterInUse(int clus_num) {
        ScsiFsStatus status = null;
        try {
            // The bitmap has one bit per cluster starting at cluster 2, so the bit for cluster c
            // lies in byte (c-2)/8. That byte sits in bitmap cluster (c-2)/8/bytesPerCluster,
            // which m_bitmapChain maps to a disk cluster. With 4096-byte clusters, cluster 70000
            // gives byte 8749 and chain index 2. A bad index throws here, before the semaphore is
            // taken, and is returned as an error status.
            int buffer_cluster_ref = m_bitmapChain[(clus_num - CLUSTER_NUMBER_START) / 8 / m_bytesPerCluster];
            m_bitmapCacheSemaphore.acquire();
            // The buffer already holds this bitmap cluster, so nothing is read and the semaphore
            // stays held for the caller.
            if(m_bitmapBufferCluster == buffer_cluster_ref) {
                status = new ScsiFsStatus(0);
            } else if(       
                   (m_bitmapCacheCluster != 0)
                && (buffer_cluster_ref >= m_bitmapCacheCluster)
                && (buffer_cluster_ref + 1 <= m_bitmapCacheCluster + m_bitmapCacheContinual)
              ) {
                // キャッシュから読み込み
                ByteArray.memcpy(
                    m_bitmapBuffer,
                    0,
                    m_bitmapCache,
                    (buffer_cluster_ref - m_bitmapCacheCluster) * m_bytesPerCluster,
                    m_bytesPerCluster
                );
                // The cache is checked before the disk because it may hold bitmap edits that are
                // not yet written.
                m_isDirtyBitmapBuffer = false;
                m_bitmapBufferCluster = buffer_cluster_ref;
                status = new ScsiFsStatus(0);
            } else {
                 // A dirty buffer is moved into the bitmap cache before being replaced, otherwise
                 // its bit changes would be lost.
                 writeBackBitmapClusterInUse();
                status = readCluster(buffer_cluster_ref, m_bitmapBuffer);
                if(status.isSuccess()) {
                    m_isDirtyBitmapBuffer = false;
                    m_bitmapBufferCluster = buffer_cluster_ref;
                }
            }
            // On success the semaphore stays held, so m_bitmapBuffer cannot be replaced while the
            // caller reads or edits bits. Every successful caller must release it, as the three
            // bit methods and scanLastNonZeroCluster do.
            if(!status.isSuccess()) m_bitmapCacheSemaphore.release();
        } catch(InterruptedException e) {
            status = new ScsiFsStatus(10);
            e.printStackTrace();
        } catch(IndexOutOfBoundsException e) {
            status = new ScsiFsStatus(10);
            e.printStackTrace();
        } catch(NullPointerException e) {
            status = new ScsiFsStatus(10);
            e.printStackTrace();
        }
        return status;
    }

/**
 * クラスタ使用情報のバッファをキャッシュに書き戻す
 */
    private void writeBackBitmapClusterInUse() {
        // Cluster 0 means no bitmap cluster is buffered. As with the FAT, edits go into the cache
        // instead of to disk.
        if(m_isDirtyBitmapBuffer && (m_bitmapBufferCluster != 0)) {
        // 直接へは書き込まない 
            m_isDirtyBitmapBuffer = false;
            // When clusters are 32 KiB or larger, init leaves m_bitmapCache null. The buffer then
            // goes to writeCluster, which parks it in the single-cluster cache until it is
            // displaced or flushed.
            if(m_bitmapCache == null) {
                // キャッシュできない
                writeCluster(m_bitmapBufferCluster, m_bitmapBuffer);
            } else if(m_bitmapCacheCluster == 0) {
                // 初めて
                ByteArray.memcpy(m_bitmapCache, 0, m_bitmapBuffer, 0, m_bytesPerCluster);
                m_bitmapCacheCluster = m_bitmapBufferCluster;
                m_bitmapCacheContinual = 1;
            } else if(
                      (m_bitmapBufferCluster >= m_bitmapCacheCluster)
                   && (m_bitmapBufferCluster + 1 <= m_bitmapCacheCluster + m_bitmapCacheContinual)
                  ) {
                // すでにキャッシュ済
                ByteArray.memcpy(
                    m_bitmapCache,
                    (m_bitmapBufferCluster - m_bitmapCacheCluster) * m_bytesPerCluster,
                    m_bitmapBuffer,
                    0,
                    m_bytesPerCluster
                );
            } else if(
                      (m_bitmapCacheCluster + m_bitmapCacheContinual == m_bitmapBufferCluster)
                   && (m_bitmapCacheContinual + 1 <= m_bitmapCacheCNT)
                  ) {
                // 未キャッシュ（連続書き）
                 ByteArray.memcpy(
                    m_bitmapCache,
                    m_bitmapCacheContinual * m_bytesPerCluster,
                    m_bitmapBuffer,
                    0,
                    m_bytesPerCluster
                );
                // Follows the same append-only rule as the FAT cache: at most m_bitmapCacheCNT
                // clusters, for example 8 clusters of 4096 bytes, in one consecutive run.
                m_bitmapCacheContinual++;
            } else {
                // 未キャッシュ（非連続書き）
                if(!writeBackBitmapCache().isSuccess()) {
                    // 書き出せなければキャッシュもバッファも残す
                    m_isDirtyBitmapBuffer = true;
                    // The flag is set again so the buffered bits are retried later instead of
                    // being dropped.
                    return;
                }
                ByteArray.memcpy(m_bitmapCache, 0, m_bitmapBuffer, 0, m_bytesPerCluster);
                m_bitmapCacheCluster = m_bitmapBufferCluster;
                m_bitmapCacheContinual = 1;
            }
            setWA();
        }
    }

/**
 * クラスタ使用状況のキャッシュをディスクに書き戻す（書き込めなければキャッシュを残す）
 *
 * @return ステータス
 */
    private ScsiFsStatus writeBackBitmapCache() {
        ScsiFsStatus status = new ScsiFsStatus(0);
        if(m_bitmapCacheCluster != 0 && (m_bitmapCacheContinual != 0)) {
          // The run is written as one multi-cluster write from m_bitmapCacheCluster. Clusters
          // joined the run only when their number was exactly one past its end, so the cached
          // bytes map onto consecutive disk clusters.
          status = writeCluster(m_bitmapCacheCluster, m_bitmapCacheContinual, new BytePtr(m_bitmapCache, 0));
          if(!status.isSuccess()) {
            return status;
          }
          m_bitmapCacheCluster = 0;
          m_bitmapCacheContinual = 0;
        }
        return status;
    }

/**
 * クラスタ使用状況情報の指定ビットを ON にする
 *
 * @param cluster_no クラスタ番号
 * @return ステータス
 */
    private ScsiFsStatus setBitmapClusterInUse(int cluster_no) {
        ScsiFsStatus status = readBitmapClusterInUse(cluster_no);
        if(!status.isSuccess()) {
            return status;
        }
        // The byte index modulo the cluster size gives the position inside the buffered bitmap
        // cluster, and the bit within that byte is (c-2)%8. With 4096-byte clusters, cluster 70000
        // gives byte 557 and bit 6.
        m_bitmapBuffer[((cluster_no - CLUSTER_NUMBER_START) / 8) % m_bytesPerCluster] |= 1 << ((cluster_no - CLUSTER_NUMBER_START) % 8);
        // The dirty flag makes the change reach the cache on the next buffer switch or flush. The
        // release then frees the semaphore that readBitmapClusterInUse left held.
        m_isDirtyBitmapBuffer = true;
        m_bitmapCacheSemaphore.release();
        return status;
    }

/**
 * クラスタ使用状況情報の指定ビットをリセットする
 *
 * @param cluster_no クラスタ番号
 * @return ステータス
 */
    private ScsiFsStatus resetBitmapClusterInUse(int cluster_no) {
        ScsiFsStatus status = readBitmapClusterInUse(cluster_no);
        if(!status.isSuccess()) {
            return status;
        }
        // Clears the same bit that setBitmapClusterInUse sets, using the same byte and bit
        // arithmetic.
        m_bitmapBuffer[((cluster_no - CLUSTER_NUMBER_START) / 8) % m_bytesPerCluster] &= ~(1 << ((cluster_no - CLUSTER_NUMBER_START) % 8));
        m_isDirtyBitmapBuffer = true;
        m_bitmapCacheSemaphore.release();
        return status;
    }

/**
 * クラスタ使用情報を確認する
 *
 * @param cluster_no クラスタ番号
 * @return ステータス
 */
    private ScsiFsStatus checkBitmapClusterInUse(int cluster_no) {
        ScsiFsStatus status = readBitmapClusterInUse(cluster_no);
        if(!status.isSuccess()) {
            return status;
        }
        // The value is 0 for a free cluster and 1 for a used one. It is read before the semaphore
        // is released, while the buffer still holds the right bitmap cluster.
        int value
          = (m_bitmapBuffer[((cluster_no - CLUSTER_NUMBER_START) / 8) % m_bytesPerCluster] & (1 << ((cluster_no - CLUSTER_NUMBER_START) % 8))) == 0
          ? 0
          : 1;
        m_bitmapCacheSemaphore.release();
        status.setReturnValue(value);
        return status;
    }

// プロトコル-------------------------------------------------------------------------------------------

/**
 * FAT１セクタ上のクラスタ番号を確認する
 *
 * @param clus_num クラスタ番号
 * @return ステータス 
 */
    public ScsiFsStatus getClusterNumberInFat(int clus_num) {
        ScsiFsStatus status = readFatSector(clus_num);
        if(!status.isSuccess()) {
            return status;
        }

        // Entries are little-endian 32-bit values at 4*clus modulo the sector size inside the
        // buffered sector. For cluster 300 with 512-byte sectors the offset is 1200 % 512 = 176.
        int next_clus = Endian.getDwordAsLE(
            m_fatBuffer,
            (int)((4L * clus_num) % m_bytesPerSector)
        );
        status.setClusterNumber(next_clus);
        return status;
    }

/**
 * FAT１セクタとクラスタ使用状況のビットに出力する
 *
 * @param clus_num クラスタ番号
 * @param next 次のクラスタ番号(ON/OFF指定のためのビットON/OFFも兼ねる)
 * @return ステータス
 */
    private ScsiFsStatus setClusterNumberInFat(int clus_num, int next) {
        // Reads through getClusterNumberInFat so that the right sector is loaded into m_fatBuffer;
        // the old entry value is not used.
        ScsiFsStatus status = getClusterNumberInFat(clus_num);
        if(!status.isSuccess()) {
            return status;
        }

        Endian.setDwordAsLE(
            m_fatBuffer,
            (int)((4L * clus_num) % m_bytesPerSector),
            next
        );
        m_isDirtyFatBuffer = true;
        // The bitmap follows the FAT. Writing CLUSTER_NUMBER_EMPTY clears the cluster's bit, and
        // any other value, including CLUSTER_NUMBER_END, sets it. The FAT edit is already in the
        // buffer even if the bitmap update fails.
        status = (next == CLUSTER_NUMBER_EMPTY) 
               ? resetBitmapClusterInUse(clus_num)
               : setBitmapClusterInUse(clus_num);
        return status;
    }

/**
 * 次のクラスタ番号を取得する
 *
 * @param clus_num クラスタ番号
 * @return 次のクラスタ番号(最終クラスタなら any  <=  -1)
 */
    public int getNextClusterNumber(int clus_num) {
        // Invalid numbers, including the END marker itself, return END so that a caller walking a
        // chain stops. A failed FAT read returns CLUSTER_NUMBER_BAD instead.
        if(!isValidClusterNumber(clus_num)) {
             return CLUSTER_NUMBER_END;
        } 
        ScsiFsStatus status = getClusterNumberInFat(clus_num);
        if(!status.isSuccess()) {
            return CLUSTER_NUMBER_BAD;
        }
        return status.getClusterNumber();
    }

/**
 * 使用中ビットを含む最後のビットマップ位置を探す
 *
 * @return ScsiFsStatus 0 なら正常
 */
    private ScsiFsStatus scanLastNonZeroCluster() {
        // Starts at the bitmap cluster that holds the last cluster's bit and steps back one bitmap
        // cluster (8*bytesPerCluster clusters) at a time. With 4096-byte clusters each step covers
        // 32768 clusters, so 100000 clusters start the search at 98304.
        int bits_per_cluster = 8 * m_bytesPerCluster;
        int scan = m_clusterCount / bits_per_cluster * bits_per_cluster;
        int lastCluster = 0;
        ScsiFsStatus status = null;
        boolean found = false;
        while(scan >= 0) {
            status = readBitmapClusterInUse(scan + CLUSTER_NUMBER_START);
            if(!status.isSuccess()) {
                break;
            }
            found = false;
            for(int j = 0; j < m_bytesPerCluster; j++) {
                if(m_bitmapBuffer[j] != 0) {
                    found = true;
                    // The result is the first cluster offset covered by the last bitmap cluster
                    // with any bit set, not the exact last used bit. scanFreeClusters starts its
                    // search there; if no bit is set anywhere, the result is 0.
                    lastCluster = scan;
                    break;
                }
            }
            // The release happens on every iteration because each successful
            // readBitmapClusterInUse left the semaphore held.
            m_bitmapCacheSemaphore.release();
            if(found) {
                break;
            }
            scan -= bits_per_cluster;
        }
        if(status.isSuccess()) {
            status.setClusterNumber(lastCluster);
        }
        return status;
    }

/**
 * 空きクラスタ再スキャン -- セマフォで排他制御を行う
 *
 * @param forcible true なら強制スキャン
 * @return ステータス
 */
    private ScsiFsStatus scanFreeClusters(boolean forcible) {
        ScsiFsStatus status = null;
        try {
            // If another scan holds the semaphore, this call only waits for that scan to finish
            // and then returns success without scanning again.
            if(m_scanSemaphore.availablePermits() == 0) {
                m_scanSemaphore.acquire();
                m_scanSemaphore.release();
                return  new ScsiFsStatus(0);
            }
            // Device priority is taken before the scan semaphore and released after it on each
            // exit path below.
            m_dev.acquirePriority();
            m_scanSemaphore.acquire();
            if(forcible) {
                // 強制スキャン
                int allfree_count = 0;
                // The forced pass counts every clear bit in the whole bitmap to set m_freeClusters
                // exactly. It then resets m_freeScan to 0 so the search below restarts from
                // scanLastNonZeroCluster. A cancel resets both counters to 0.
                for(int i = 0; i < m_clusterCount; i++) {
                    if(isCanceled()) {
                        clearCanceled();
                        m_freeClusters = 0;
                        m_freeScan = 0;
                        m_scanSemaphore.release();
                        m_dev.releasePriority();
                        return new ScsiFsStatus(1);
                    }
                    status = checkBitmapClusterInUse(CLUSTER_NUMBER_START + i);
                    // A cluster whose bit cannot be read is counted as used.
                    if((status.isSuccess()) && (status.getReturnValue() == 0)) {
                        allfree_count++;
                    }
                }
                m_freeClusters = allfree_count;
                m_freeScan = 0;
            }
            // 未スキャンなら空スキャン開始位置まで移動する
            if(m_freeScan == 0) {
                status = scanLastNonZeroCluster();
                if(status.isSuccess()) {
                    m_freeScan = status.getClusterNumber();
                }
            }
            // 空クラスタの検索
            Arrays.fill(m_freeClusterNumbers, 0); 
            int valid_count = 0;
            for(int i = 0; i < m_clusterCount; i++) {
                if(isCanceled()) {
                    clearCanceled();
                    m_scanSemaphore.release();
                    m_dev.releasePriority();
                    return new ScsiFsStatus(1);
                }
                // 最終まで行き、最高位になったら最初から
                int cluster = CLUSTER_NUMBER_START + m_freeScan++;
                if(m_freeScan >= m_clusterCount) {
                    m_freeScan = 0;
                }
                status = checkBitmapClusterInUse(cluster);
                if((status.isSuccess()) && (status.getReturnValue() == 0)) {
                    valid_count++;
                    m_freeClusterNumbers[valid_count - 1] = cluster;
                    // The search stops after FREE_CLUSTER_NUMBERS_MAX (1024) free clusters. The
                    // running free count is not changed here unless nothing is found.
                    if(valid_count >= FREE_CLUSTER_NUMBERS_MAX) {
                        break;
                    }
                }
            }
            if(valid_count == 0) {
                // 空クラスタなし
                m_freeClusters = 0;
            }
            m_scanSemaphore.release();
            m_dev.releasePriority();
        } catch(InterruptedException e) {
            status = new ScsiFsStatus(1);
            e.printStackTrace();
        }
        return status;
    }

/**
 * クラスタの割り当て
 *
 * @param clus_num クラスタ番号
 * @return ステータス(戻り値は新規クラスタ番号)
 */
    public ScsiFsStatus allocateCluster(int clus_num) {
        // Passing a nonzero clus_num links the new cluster after it; passing 0 starts a new chain.
        return allocateCluster(clus_num, true);
    }

/**
 * クラスタの割り当て
 *
 * @param clus_num クラスタ番号
 * @param loop true なら空きスキャン後に一度だけ再試行する
 * @return ステータス(戻り値は新規クラスタ番号)
 */
    public ScsiFsStatus allocateCluster(int clus_num, boolean loop) {
        try {
            // 空き情報を取り終えるまで空きスキャンを待たせる
            m_scanSemaphore.acquire();
        } catch(InterruptedException e) {
            e.printStackTrace();
            return new ScsiFsStatus(1);
        }
        int i = 0;
        while(i < FREE_CLUSTER_NUMBERS_MAX)  {
            // The first nonzero slot is used. When clus_num is nonzero, the old tail is first
            // pointed at the new cluster, and then the new cluster is marked END, so the chain is
            // extended before it is terminated.
            if(m_freeClusterNumbers[i] != 0) {
                int newcluster = m_freeClusterNumbers[i];
                // 内部の連鎖を確保
                if(clus_num != 0) {
                    ScsiFsStatus status = setClusterNumberInFat(clus_num, newcluster);
                    if(!status.isSuccess()) {
                        m_scanSemaphore.release();
                        return status;
                    }
                }
                // 最後を確保
                ScsiFsStatus status = setClusterNumberInFat(newcluster, CLUSTER_NUMBER_END);
                if(!status.isSuccess()) {
                    m_scanSemaphore.release();
                    return status;
                }
                // The slot is cleared and the free count decremented only after both FAT updates
                // have succeeded.
                m_freeClusterNumbers[i] = 0;
                --m_freeClusters;
                m_scanSemaphore.release();
                status.setReturnValue(newcluster);
                return status;
            }
            ++i;
        }
        // Released before scanFreeClusters, which takes this semaphore itself and would otherwise
        // wait for this thread forever.
        m_scanSemaphore.release();
        // 空きスキャン
        ScsiFsStatus status = scanFreeClusters(false);
        if(!status.isSuccess()) {
            return status;
        }
        // A non-forced scan sets m_freeClusters only to 0, and only when it found nothing, so 0
        // here means no free cluster. Otherwise one retry runs with loop false, which cannot
        // recurse a second time.
        if(m_freeClusters == 0) {
            // 空き無し
            status.setStatus(5);
            return status;
        }
        if(loop) {
            // 再帰
            return allocateCluster(clus_num, false);
        }
        // 再試行後も空き無し
        status.setStatus(5);
        return status;
     }

/**
 * クラスタの割り当て（ＦＡＴ書き戻し付き）
 *
 * @param clus_num クラスタ番号
 * @return ステータス(戻り値は新規クラスタ番号)
 */
    public ScsiFsStatus allocateClusterWithWriteBack(int clus_num) {
        // After a successful allocation the FAT buffer is moved into the FAT cache; this still
        // writes nothing to disk.
        ScsiFsStatus status = allocateCluster(clus_num);
        if(status.isSuccess()) {
            writeBackFatSector();
        }
        return status;
    }

/**
 * クラスタ群の割り当て（ ポインタ付き）
 *
 * @param count 新規割り当て数
 * @param clus_num クラスタ番号
 * @param ptr 新規クラスタ情報の格納先
 * @param start_idx ptr に書き込む時のオフセット
 * @return ステータス(戻り値は新規クラスタチェーンの先頭)
 */
    public ScsiFsStatus allocateClusters(int count, int clus_num, int[] ptr, int start_idx) {
        ScsiFsStatus status = new ScsiFsStatus(0);
        int first_new_clus = CLUSTER_NUMBER_EMPTY;
        int next_clus = clus_num;
        // Each iteration links the new cluster after the previous one, giving one chain appended
        // to clus_num, or a new chain if clus_num is 0. ptr[start_idx] through
        // ptr[start_idx+count-1] receive the numbers in chain order. A count of 0 returns success
        // with CLUSTER_NUMBER_EMPTY.
        for(int i = 0; i < count; i++) {
            status = allocateCluster(next_clus);
            if(!status.isSuccess()) {
                // On failure the partial work is undone. The original tail is set back to END, and
                // the new clusters are freed by following the FAT chain from first_new_clus.
                if(first_new_clus != CLUSTER_NUMBER_EMPTY) {
                    if(clus_num != 0) {
                        // 延ばしたチェーンの最後を元に戻す
                        setClusterNumberInFat(clus_num, CLUSTER_NUMBER_END);
                    }
                    deallocateClusters(first_new_clus, 0);
                }
                return status;
            }
            // next_clus is read back from the status and becomes the clus_num that the next
            // allocateCluster call links after.
            next_clus = status.getClusterNumber();
            if(first_new_clus == CLUSTER_NUMBER_EMPTY) {
                first_new_clus = next_clus;
            }
            if(ptr != null) {
                ptr[i + start_idx] = next_clus;
            }
        }
        status.setReturnValue(first_new_clus);
        return status;
    }

/**
 * クラスタ群の割り当て（ ポインタ付き）
 *
 * @param count 新規割り当て数
 * @param clus_num クラスタ番号
 * @param ptr 新規クラスタ情報の格納先
 * @return ステータス(戻り値は新規クラスタチェーンの先頭)
 */
    public ScsiFsStatus allocateClusters(int count, int clus_num, int[] ptr) {
        return allocateClusters(count, clus_num, ptr, 0);
    }

/**
 * クラスタの開放
 *
 * @param clus_num クラスタ番号
 * @param count 数ゼロなら有効クラスタが続く限り
 * @return ステータス
 */
    public ScsiFsStatus deallocateClusters(int clus_num, int count) {
        try {
            // Waits for a running scan to finish but does not hold the scan semaphore while
            // freeing.
            if(m_scanSemaphore.availablePermits() == 0) {
                m_scanSemaphore.acquire();
                m_scanSemaphore.release();
            }
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
        ScsiFsStatus status = new ScsiFsStatus(0);
        if(count == 0) {
            // A count of 0 follows the FAT chain, reading each link before its entry is cleared,
            // until an invalid number such as END is reached.
            while(isValidClusterNumber(clus_num)) {
                status = getClusterNumberInFat(clus_num);
                if(!status.isSuccess()) {
                    break;
                }
                m_freeClusters++;
                setClusterNumberInFat(clus_num, CLUSTER_NUMBER_EMPTY);
                clus_num = status.getClusterNumber();
            }
        } else {
            // With a count, clusters are freed by consecutive number without reading the FAT
            // links. In both modes m_freeClusters grows by one per freed cluster, but the numbers
            // are not added to m_freeClusterNumbers, so they become allocatable only after a later
            // scan.
            while (isValidClusterNumber(clus_num) && count > 0) {
                m_freeClusters++;
                setClusterNumberInFat(clus_num, CLUSTER_NUMBER_EMPTY);
                clus_num++; count--;
            }
        }
        // Moves the last edited FAT sector into the FAT cache; disk writes wait for flush.
        writeBackFatSector();
        return status;
    }

/**
 * 全クラスタ数を取得
 *
 * @return ステータス(戻り値は全クラスタ数)
 */
    @Override
    public ScsiFsStatus getTotalClusters() {
        ScsiFsStatus status = new ScsiFsStatus(0);
        status.setReturnValue(m_clusterCount);
        return status;
    }

/**
 * 空きクラスタ数を取得
 *
 * @param forcible true なら強制スキャン
 * @return ステータス(戻り値は空きクラスタ数)
 */
    @Override
    public ScsiFsStatus getFreeClusters(boolean forcible) {
        ScsiFsStatus status = new ScsiFsStatus(0);
        // A count of zero forces a full scan, whether the volume is full or no count has been set
        // yet.
        if((m_freeClusters == 0) || forcible) {
            status = scanFreeClusters(true);
        }
        if(status.isSuccess()) {
            status.setReturnValue(m_freeClusters);
        }
        return status;
    }

/**
 * ブートセクタの使用済み情報を更新
 *
 * @return ステータス
 */
    private ScsiFsStatus writePercentInUse() {
        // A copy is edited so that m_bootSector keeps the contents read at init. The percentage is
        // 100*used/total rounded down; 1000 clusters with 250 free give 75.
        byte[] backup = new byte[m_bootSector.length];
        ByteArray.memcpy(backup, m_bootSector, m_bootSector.length);
        Endian.setByteAsLE(backup, 112, (byte)((100L * (m_clusterCount - m_freeClusters)) / m_clusterCount));
        // Sector 0 is written first, then sector 12, where the exFAT backup boot region begins.
        // The second write is skipped if the first fails.
        ScsiFsStatus status = writeSector(0, 1, backup);
        if(!status.isSuccess()) {
            return status;
        }
        status = writeSector(12, 1, backup);
        return status;
    }

/**
 * 終了処理を行う
 */
    @Override
    public void close() {
        super.close();
    }

/**
 * フラッシュ処理
 *
 * @return ステータス
 */
    @Override
    public ScsiFsStatus flush() {
        ScsiFsStatus status = new ScsiFsStatus(0);
        ScsiFsStatus fatStatus = new ScsiFsStatus(0);
        try {
            // The order is FAT buffer to FAT cache to disk, then bitmap buffer to bitmap cache to
            // disk, then the percent byte, then the cached cluster. Bitmap write-back can go
            // through writeCluster, so the single-cluster cache is written last to catch anything
            // parked there.
            m_fatCacheSemaphore.acquire();
            writeBackFatSector();
            fatStatus = writeBackFatCache();
            m_fatCacheSemaphore.release();
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
        try {
            m_bitmapCacheSemaphore.acquire();
            writeBackBitmapClusterInUse();
            ScsiFsStatus bitmapStatus = writeBackBitmapCache();
            if(fatStatus.isSuccess()) {
                fatStatus = bitmapStatus;
            }
            m_bitmapCacheSemaphore.release();
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
        // The percent byte is written only when the free count changed since the last flush. init
        // sets m_freeClustersOrg to -1, so the first flush always writes it.
        if(m_freeClusters != m_freeClustersOrg) {
            writePercentInUse();
            m_freeClustersOrg = m_freeClusters;
        }
        if(m_cacheCluster != CLUSTER_NUMBER_END) {
            try {
                m_cacheSemaphore.acquire();
                status = writeSector(_clus2secn(m_cacheCluster), m_sectorsPerCluster, m_cache);
                if(status.isSuccess()) {
                    m_cacheCluster = CLUSTER_NUMBER_END;
                }
                m_cacheSemaphore.release();
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
        // FAT・クラスタ使用状況を書き込めなければその失敗を返す
        return fatStatus.isSuccess() ? status : fatStatus;
    }
    
    /**
     * 指定領域の全バイトがゼロか確認する
     *
     * @param b 検査対象のバイト配列
     * @param offset 検査開始バイト
     * @param len 検査バイト数
     * @return 全バイトがゼロのときtrue; False:ゼロ以外の値がある
     */
    private boolean isAllZero(byte[] b, int offset, int len) {
      int i;
      for (i = 0; i < len; i++) {
        // Returns on the first nonzero byte; a len of 0 returns true.
        if ((b[offset + i] & 0xff) != 0) {
          return false;
        }
      }
      return true;
    }

    /**
     * ブートセクタ(m_bootSector)の内容から exFAT かどうかを判定し，m_FsMode を設定する．
     *
     * Exfat:
     *       ジャンプブート命令 0xeb7690.
     *       ファイルシステム名 "EXFAT   ".
     *       11 から 53 バイトがゼロフィル.
     *       113 から 7 バイトがゼロフィル.
     *       ブート署名 0xaa55.
     */
    private void inspectFileSystem() {
      // m_FsMode stays 0 unless every check below passes, and only then is set to 4.
      m_FsMode = 0;
      if (ByteArray.memcmp(m_bootSector, 0, new byte[] {(byte) 0xeb, 0x76, (byte) 0x90}, 3) != 0) {
        // ジャンプ命令が違う
        return;
      }
      if (ByteArray.memcmp(m_bootSector, 3, "EXFAT   ", 8) != 0) {
        // OEM名が違う
        return;
      }
      // Bytes 11 to 63 are checked, 53 bytes in all.
      if (!isAllZero(m_bootSector, 11, 53)) {
        // x86JMP命令の後がゼロフィルされていない
        return;
      }
      if (!isAllZero(m_bootSector, 113, 7)) {
        // 113以降がゼロフィルされていない
        return;
      }
      if (Endian.getWordAsLE(m_bootSector, 510) != 0xaa55) {
        // ブート署名が違う
        return;
      }
      m_FsMode = 4;
    }

    /**
     * ブートサブリージョンから計算したチェックサムが
     * 格納されたチェックサムと一致するか確認する．
     * @return 格納されたチェックサムと合致する場合True; Else False 
     */
    private boolean isCorrectChecksum() {
      int checksum = 0;
      int i, j;
      // Sectors are read at the device sector size, and sectors 0 to 10 are all summed.
      int bytesPerSector = getSectorSize(); // デバイスのセクタサイズ
      byte[] bootSubRegion = new byte[bytesPerSector];

      for (j = 0; j < 11; j++) {
        ScsiFsStatus status = readSector(j, 1, bootSubRegion);
        if (!status.isSuccess()) {
          return false;
        }

        for (i = 0; i < bytesPerSector; i++) {
          // Bytes 106, 107 and 112 of sector 0 are skipped. Changes to these bytes, including the
          // percent-in-use byte that writePercentInUse rewrites, therefore do not change the
          // checksum.
          if (j == 0 && (i == 106 || i == 107 || i == 112)) {
            continue; // 除外対象のバイト
          }
          // Each step shifts the sum right by one, moves the previous lowest bit into bit 31 and
          // adds the unsigned byte.
          checksum = (((checksum >> 1) & 0x7fffffff) + (bootSubRegion[i] & 0xff))
              | ((checksum & 1) != 0 ? 0x80000000 : 0);
        }
      }
      // セクタ11 はチェックサムセクタ
      ScsiFsStatus status = readSector(11, 1, bootSubRegion);
      if (!status.isSuccess()) {
        return false;
      }
      // Only the first little-endian 32-bit word of sector 11 is compared with the computed sum.
      return Endian.getDwordAsLE(bootSubRegion, 0) == checksum;
    }

/**
 * 初期化
 *
 * @return ステータス
 */
    @Override
    public ScsiFsStatus init() {
        // Read at the device sector size, because the exFAT sector size is known only after this
        // sector is parsed.
        m_bootSector = new byte[getSectorSize()];
        ScsiFsStatus status = readSector(0, 1, m_bootSector);
        if(!status.isSuccess()) {
            close();
            return status;
        }

        inspectFileSystem();                                                 // Determines the type.
        if (!isEXFAT()) {
            close();
            status.setStatus(16);
            return status;
        }

        // パーティション情報の読込み
        int bytesPerSectorShift = Endian.getByteAsLE(m_bootSector, 108);
        int sectorsPerClusterShift = Endian.getByteAsLE(m_bootSector, 109);
        // The checks limit sectors to 512 through 4096 bytes and clusters to at most 2^25 bytes.
        // With 512-byte sectors (shift 9), the sectors-per-cluster shift may be at most 16.
        if (bytesPerSectorShift < 9 || bytesPerSectorShift > 12
            || sectorsPerClusterShift < 0 || sectorsPerClusterShift > 25 - bytesPerSectorShift
        ) {
            // セクタサイズまたはクラスタサイズが exFAT の範囲外
            close();
            status.setStatus(16);
            return status;
        }
        m_bytesPerSector =       1 << bytesPerSectorShift;
        m_sectorsPerCluster =    1 << sectorsPerClusterShift;
        m_bytesPerCluster =      m_bytesPerSector * m_sectorsPerCluster; 
        // Fixed offsets of the exFAT boot sector. FAT and heap offsets are counted in sectors, and
        // the root directory is given as a cluster number.
        m_partitionOffset =          Endian.getQwordAsLE(m_bootSector,  64);
        m_volumeLength =             Endian.getQwordAsLE(m_bootSector,  72);
        m_fatOffset =                Endian.getDwordAsLE(m_bootSector,  80);
        m_fatLength =                Endian.getDwordAsLE(m_bootSector,  84);
        m_clusterHeapOffset =        Endian.getDwordAsLE(m_bootSector,  88);
        m_clusterCount =             Endian.getDwordAsLE(m_bootSector,  92);
        m_firstClusterOfRootDirectory = Endian.getDwordAsLE(m_bootSector, 96);
        m_numberOfFat =          Endian.getByteAsLE(m_bootSector, 110);
        // isValidClusterNumber depends on m_clusterCount, which is set just above.
        if (m_numberOfFat != 1
            || !isValidClusterNumber(m_firstClusterOfRootDirectory)
            || !isCorrectChecksum()
        ) {
            // FAT が1つでない、ルートディレクトリのクラスタ番号が無効、またはチェックサム不一致
            close();
            status.setStatus(16);
            return status;
        }

        // バッファー・キャッシュの用意
        m_fatBuffer = new byte[m_bytesPerSector];
        m_bitmapBuffer = new byte[m_bytesPerCluster];
        // FATキャッシュ領域
        m_fatBufferLBA = 0;
        // The fixed 32 KiB cache gives m_fatCacheCNT of 64 sectors at 512 bytes, or 8 at 4096.
        m_fatCache = new byte[32 * 1024];
        m_fatCacheCNT = m_fatCache.length / m_bytesPerSector;
        m_fatCacheLBA = 0;
        m_fatCacheContinual = 0;
        m_fatCacheSemaphore = new Semaphore(1);
        // Starting as END keeps readCluster from serving the empty cache, and the bitmap chain
        // walk below needs the FAT semaphore and buffers already created.
        m_cacheCluster = CLUSTER_NUMBER_END;
        // クラスタ・キャッシュ領域
        m_cache = new byte[m_bytesPerCluster];
        m_cacheSemaphore = new Semaphore(1);
        if (m_cache == null) {
          // メモリ確保失敗
          close();
          status.setStatus(17);
          return status;
        }

        // A one-element array so the anonymous Runnable can read a value decided after it is
        // declared.
        final boolean[] forceScan = {true}; 
        int percentInUse = Endian.getByteAsLE(m_bootSector, 112);
        // The stored percentage gives an estimate of free clusters; 40% of 1000 clusters gives 600
        // free. An out-of-range value leaves the count at 0 and makes the background scan forced.
        if(percentInUse <= 100 && percentInUse >= 0) {
            if (percentInUse == 100) m_freeClusters =  0;
            else m_freeClusters = (int)((100L - percentInUse) * m_clusterCount / 100);
            forceScan[0] = false;
        }
        // -1 can never equal a real count, so the first flush always rewrites the percent byte.
        m_freeClustersOrg = -1;

        // クラスタ使用状況(VolumeBitmap)の初期位置設定
        byte[] clusterBuffer = new byte[m_bytesPerCluster];
        status = readCluster(m_firstClusterOfRootDirectory, clusterBuffer);
        if (!status.isSuccess()) {
            close();
            return status;
        }

        ExFatDirEnt ented = new ExFatDirEnt(clusterBuffer, 0);
        int bitmapCluster = 0;
        long size = 0;
        // Entries are 32 bytes, so one cluster holds bytesPerCluster/32 of them. Only the root's
        // first cluster is searched, and bitmapCluster stays 0 if no type 0x81 entry is found,
        // which fails the validity check below.
        for (int j = 0; j < m_bytesPerCluster / 32; j++) {
          if ((ented.getEntryType() & 0xff) == 0x81) {
            bitmapCluster = ented.getFirstCluster();                            // クラスタ使用状況(ビットマップ)の開始クラスタを特定
            size = ented.getDataLength();                                       // ビットマップのバイト数
            break;
          }
          ented.inc();
        }
        // クラスタ使用状況(ビットマップ)ファイルのFATチェーン作成
        long bitmapBytes = ((m_clusterCount & 0xffffffffL) + 7) / 8;
        int chainNumbers = (int)((bitmapBytes + m_bytesPerCluster - 1) / m_bytesPerCluster);
        m_bitmapChain = new int[chainNumbers];
        Arrays.fill(m_bitmapChain, 0);
        int chain_idx = 0;
        boolean bad = false;
        // The recorded data length must cover every cluster's bit.
        if (!isValidClusterNumber(bitmapCluster) || size < bitmapBytes) {
            bad = true;                                                       // 無効なクラスタ番号、またはサイズ不足
        } else {
            size = bitmapBytes;
            // Walks the FAT for exactly the clusters the bitmap needs and records them.
            // readBitmapClusterInUse can then index the chain directly without FAT lookups.
            while (size > 0) {
              if (!isValidClusterNumber(bitmapCluster)) {
                bad = true;
                break;
              }
              m_bitmapChain[chain_idx++] = bitmapCluster;
              status = getClusterNumberInFat(bitmapCluster);
              if (!status.isSuccess()) {
                bad = true;
                break;
              }
              bitmapCluster = status.getClusterNumber();// 次のクラスタ番号
              if (size > m_bytesPerCluster) {
                size -= m_bytesPerCluster;
              } else {
                size = 0;
              }
            }
        }

        if (bad) {
            close();
            status.setStatus(16);
            return status;
        }

        // クラスター使用状況キャッシュ
        m_bitmapCacheSemaphore = new Semaphore(1);
        // With clusters of 32 KiB or more the cache would hold at most one cluster, so bitmap
        // write-back goes through writeCluster instead.
        if (m_bytesPerCluster >= 32 * 1024) { // そもそもキャッシュする意味がない
          m_bitmapCache = null;
        } else {
          m_bitmapCache = new byte[32 * 1024];
          m_bitmapCacheCNT = m_bitmapCache.length / m_bytesPerCluster;
          m_bitmapCacheCluster = 0;
          m_bitmapCacheContinual = 0;
        }

        m_scanSemaphore = new Semaphore(1); // 他（空きクラスタスキャン）の排他制御
        // The first free-cluster scan runs on its own thread. When that is disabled, no scan
        // happens until the first allocation or getFreeClusters call.
        if (!TransferSetting.no_background_thread) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    scanFreeClusters(forceScan[0]);
                }
            }).start();
        }

        // ルートディレクトリ処理
        m_root = new ExFatDirectory(this, null);
        m_root.setIsRoot(true);
        ExFatDirEntryInfo entry = new ExFatDirEntryInfo();
        entry.m_clusterFirst = m_firstClusterOfRootDirectory;

        // The root is opened through an entry that carries only its first cluster number.
        status = m_root.open(entry);
        if (!status.isSuccess()) {
            close();
        }
        return status;
    }

/**
 * ボリュームラベルを取得する
 *
 * @return ステータス
 */
    @Override
    public ScsiFsStatus getVolumeLabel() {
        return m_root.getVolumeLabel();
    }
}
