/*
 * Reads and writes a FAT12, FAT16 or FAT32 volume on top of the sector layer inherited from
 * ScsiFs. init parses the boot sector, sizes the buffers and opens the root directory, and it must
 * run before any other call because it creates every cache and semaphore. Cluster data goes
 * through a one-cluster write-back cache. FAT entries go through a sector window (m_FatBuffer)
 * that spills dirty sectors into a 32768-byte run (m_fatCache), which is written to every FAT copy
 * on flush or when the run cannot grow. Free clusters come from a circular scan that fills a list
 * of up to 1024 numbers, which allocateCluster consumes under m_scanSemaphore, and a separate
 * repair thread checks directory entries and marks completion with a flag bit in the boot sector.
 */
package jp.co.calvero.fs;

import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * FatFs:  クラスです。
 * 
 * FAT12/16/32ファイルシステムのアクセスを担当します。
 * FATに関しての処理、ルートディレクトリーへのアクセス等を実装しています。
 * 
 *
 * 
 */

public class FatFs extends ScsiFs {

  /**
   * FATのクラスター値です。
   */
  static final int CLUSTER_NUMBER_START = 2;
  /**
   * Cluster-number markers in the FAT32 range. getClusterNumberInFat widens FAT12/16 reserved
   * values into this range, so chain walks compare against one set of constants for every FAT
   * type.
   */
  static final int CLUSTER_NUMBER_BAD = 0x0ffffff7;
  static final int CLUSTER_NUMBER_END = 0x0fffffff;
  static final int CLUSTER_NUMBER_MAX = 0x0ffffff6;

  /* FATクラスターチェーン探索のキャッシュ数 */
  final int FREE_CLUSTER_NUMBERS_MAX = 1024;
  /* FAT対象別キャッシュ数 */
  final int FAT12_BUFFER_MAX = 3;
  /**
   * Sectors held in m_FatBuffer per FAT type. FAT12 needs three because its 12-bit entries are
   * packed in 3-byte pairs, and a 3-sector window is a multiple of 3 bytes, so no pair straddles
   * two windows. A 2-byte FAT16 or 4-byte FAT32 entry never crosses a sector boundary.
   */
  final int FAT16_BUFFER_MAX = 1;
  final int FAT32_BUFFER_MAX = 1;

  /*
   * バイオスパラメータブロック
   */
  private int m_bpb_BytesPerSector; /* 1セクターあたりのバイト数 */
  private int m_bpb_SectorsPerCluster; /* 1クラスターあたりのセクター数 */
  private int m_bpb_ReservedSectors; /* 予約セクター数 */
  private int m_bpb_FatCopies; /* Fatの数 */
  @SuppressWarnings("unused")
  private int m_bpb_RootDirEntries; /* ルートディレクトリーのエントリー数 */
  private int m_bpb_SectorsPerFat; /* FAT1個あたりのセクター数 */
  @SuppressWarnings("unused")
  private int m_bpb_RootDirCluster; /* ルートクラスター位置 */
  private long m_bpb_TotalSectors;  /* トータルセクター数 */
  private long m_bpb_HiddenSectors; /* 隠しセクター数 */

  /* FAT32 ONLY */
  @SuppressWarnings("unused")
  private int m_bpb_FsInfoSector; /* FSINFOセクター（FAT32のみ有効） */
  private int m_bpb_BackupBootSector; /* バックアップのブートセクター（FAT32のみ有効） */

  /**
   * LBA of cluster 2, the first data cluster; reserved sectors, all FAT copies and, on FAT12/16,
   * the fixed root directory come before it.
   */
  private long m_bpb_ClusterStartLba;       /* クラスターの開始位置 */
  /**
   * Seeded from FSInfo or a counting scan, decreased by allocateCluster and increased by
   * deallocateClusters. flush compares it with m_FreeClustersOrg to decide whether the FAT32
   * FSInfo sector must be rewritten.
   */
  private int m_FreeClusters;               /* 空きセクター数 */
  private int m_FreeClustersOrg;            /* 元の空きセクター数（変更チェック用） */
  private int m_TotalClusters;              /* ドライブの総クラスター数 */
  private long m_RootDirLBA;                 /* ルートダイレクトリーのＬＢＡ（Ｆａｔ１２／１６用） */
  /**
   * Index (cluster number minus 2) where the next fill scan resumes; it wraps to 0 at
   * m_TotalClusters so successive scans cover the whole FAT in turns.
   */
  private int m_FreeScan; /* 空きクラスター探索位置 */
  /**
   * Holds up to FREE_CLUSTER_NUMBERS_MAX free cluster numbers found by the last scan. A slot of 0
   * is empty or already consumed, which cannot be confused with a real data cluster because
   * numbering starts at 2.
   */
  private int[] m_FreeClusterNumbers;       /* 空きクラスター情報 */
  /**
   * Single permit held while a scan rebuilds m_FreeClusterNumbers or while allocateCluster takes
   * from it, so the two never touch the list together. Other callers wait for a running scan by
   * acquiring and at once releasing it.
   */
  private Semaphore m_scanSemaphore;
  /**
   * Set when setClusterNumberInFat has changed m_FatBuffer and the change is not yet merged into
   * m_fatCache; writeBackFatSector clears it.
   */
  private boolean m_IsDirtyFatBuffer;       /* m_FatBufferが書き込み済の為変更済であるか */
  @SuppressWarnings("unused")
  private int m_FatBufferCnt;
  /**
   * A value of 0 means nothing is loaded. That marker is unambiguous because FAT sectors start
   * after the reserved sectors, and init rejects a reserved count of 0.
   */
  private long m_FatBufferLba;               /* 空きクラスター取得時のFATバッファに有効なLBA(変更時の書き出し位置） */
  private byte[] m_FatBuffer;               /* FAT12/16/32 セクター毎クラスター情報管理バッファ */
  /**
   * Pending data of the cluster written last by writeCluster. It reaches disk only when a
   * different cluster is written, an overlapping multi-cluster write runs, or flush is called.
   */
  private byte[] m_cache;
  /**
   * Cluster whose unwritten data sits in m_cache, or -1 when the cache holds nothing.
   */
  private int m_cacheClus;
  private Semaphore m_cacheSemaphore;
  /**
   * Contiguous run of dirty FAT sectors waiting to be written to every FAT copy; init sizes it at
   * 32768 bytes, so it holds at most m_fatCacheCnt sectors.
   */
  private byte[] m_fatCache;
  private int m_fatCacheCnt; /* FATセクタキャッシュの件数 */
  private long m_fatCacheLba; /* FATセクタキャッシュの開始位置 */
  /**
   * Together with m_fatCacheLba this defines the sectors that readFatSector can serve from memory
   * instead of disk.
   */
  private int m_fatCacheContinual; /* FATキャッシュの連続セクタ数 */
  /**
   * Guards m_FatBuffer and m_fatCache. readFatSector acquires it on success, and the caller that
   * then uses m_FatBuffer releases it.
   */
  private Semaphore m_fatCacheSemaphore;
  private FatDirectory m_dirRoot;           /* ルートディレクトリーエントリー */
  /**
   * Holds the whole FAT12/16 fixed root directory region, sized in init to whole sectors and
   * written by writeRootDirectoryEntryBuffer.
   */
  private byte[] m_RootDirBuffer;           /* FAT12/16時のルートディレクトリーキャッシュバッファ */

  // debug
  static boolean disp_on;
  /*
   * preference関連
   */
  // file system auto repair
  public static boolean auto_repair = true;
  // repair処理のログを出力する
  public static boolean repair_log;
  /*
   * repair関連
   */
  protected int m_repairDepth;
  protected int m_repairFolders;
  /**
   * These flags are static, so check-only mode, forced repair and the success result are shared by
   * every FatFs instance.
   */
  protected static boolean m_repairCheckOnly;
  private static boolean m_repairForce;
  private static boolean m_repairSuccess;
  private Semaphore m_repairSem = new Semaphore(1);
  /**
   * Holds one of the repairState constants below; waitRepairFinish blocks only while it is
   * repairStateInProgress.
   */
  private int m_repairState;
  protected boolean m_repairRequired = false;
  /**
   * pauseRepair takes this single permit and resumeRepair returns it.
   */
  protected Semaphore m_repairPause = new Semaphore(1);
  protected boolean m_repairAbort = false;
  /**
   * m_alreadyChecked and m_checkedRequired remember a finished check-only run, so a later run
   * skips the directory check unless that run found a repair necessary.
   */
  private boolean m_alreadyChecked = false;
  private boolean m_checkedRequired = false;
  /**
   * Values of m_repairState, reported by getRepairState.
   */
  public static int repairStateNotRun = 0;
  public static int repairStateFinished = 1;
  public static int repairStateAborted = 2;
  public static int repairStateInProgress = 3;

  /**
   * Writes to the Android log only while repair_log is set, so repair tracing costs nothing
   * otherwise.
   */
  private void Log(String s) {
    if (repair_log)
      Log.d("FatFs", s);
  }

  /**
   * コンストラクターです。
   * 
   * @param scsi 動作ドライバーを設定します。
   */
  public FatFs(ScsiDisk scsi) {
    // Buffers, caches and the scan, cache and FAT semaphores are created only by init, so init
    // must succeed before any read, write or allocation call.
    super(scsi);
    m_repairState = repairStateNotRun;
    m_repairSem = new Semaphore(1);
    m_repairRequired = false;
    m_repairPause = new Semaphore(1);
    m_repairAbort = false;
    m_alreadyChecked = false;
    m_checkedRequired = false;
    m_FreeClusterNumbers = new int[FREE_CLUSTER_NUMBERS_MAX];
    m_FreeScan = 0;
  }

  /**
   * コンストラクターです。
   * 
   * @param scsi 動作ドライバーを設定します。
   * @param ofs 先頭のLBAを設定します。getPartitonLBAで求められます。
   * @param size パーティションのセクターサイズを設定します（０で無視されます）。
   */
  public FatFs(ScsiDisk scsi, long ofs, long size) {
    // Same setup as the single-argument constructor; the partition start and size are passed on to
    // ScsiFs.
    super(scsi, ofs, size);
    m_repairState = repairStateNotRun;
    m_repairSem = new Semaphore(1);
    m_repairRequired = false;
    m_repairPause = new Semaphore(1);
    m_repairAbort = false;
    m_alreadyChecked = false;
    m_checkedRequired = false;
    m_FreeClusterNumbers = new int[FREE_CLUSTER_NUMBERS_MAX];
    m_FreeScan = 0;
  }

  /**
   * ルートディレクトリの取得をします。
   * 
   * @return ルートディレクトリーを<code>FatDirectory</code>型で返します。
   */
  public FatDirectory getRootDirectory() {
    return m_dirRoot;
  }

  /**
   * ルートディレクトリ（エントリ）の先頭セクタLBAを取得します。
   * FAT32では0を返します。
   */
  public long getRootDirEntryLBA() {
    // Set only for FAT12/16 in init; on FAT32 it stays 0 because the root directory is an ordinary
    // cluster chain.
    return m_RootDirLBA;
  }

  /**
   * ルートディレクトリの格納できるエントリ数を取得します。
   *
   * @return ルートディレクトリーにストアされるエントリー数を返します。
   */
  public int getRootDirEntries() {
    return m_bpb_RootDirEntries;
  }

  /**
   * 指定クラスター番号の開始LBAを取得します。
   *
   * @param cln クラスター番号を指定します。
   *
   * @return 指定クラスター番号の開始LBAを返します。
   */
  public long _clus2secn(int cln) {
    // Cluster numbering starts at 2, so cluster 2 maps to m_bpb_ClusterStartLba. Example: a start
    // LBA of 2048 and 8 sectors per cluster put cluster 5 at 2048 + 8 × 3 = 2072. The long cast
    // keeps the product from overflowing int on large volumes.
    return m_bpb_ClusterStartLba + (long) m_bpb_SectorsPerCluster * (cln - CLUSTER_NUMBER_START);
  }

  /**
   * 指定クラスターを読みこみます。
   *
   * @param cluster クラスター番号（CLUSTER_NUMBER_STARTより大きいもの）を設定します。
   * @param bufp 読みこみバッファーポインタを設定します。
   *
   * @return リターン値です。=0:成功。!=0:エラーの種類
   */
  public ScsiFsStatus readCluster(int cluster, BytePtr bufp) {
    ScsiFsStatus status;
    try {
      m_cacheSemaphore.acquire();
      // A cluster still held in the write-back cache is copied from memory, because its latest
      // data has not reached disk yet.
      if (cluster == m_cacheClus) {
        ByteArray.memcpy(bufp, m_cache, m_bpb_BytesPerSector * m_bpb_SectorsPerCluster);
        status = new ScsiFsStatus(0);
      }
      else {
        status = readSector(_clus2secn(cluster), m_bpb_SectorsPerCluster, bufp);
      }
      // InterruptedException can only come from acquire, so in that path no permit is held and
      // status 10 is returned without a release.
      m_cacheSemaphore.release();
    }
    catch (InterruptedException e) {
      status = new ScsiFsStatus(10);
      e.printStackTrace();
    }
    return status;
  }

  /**
   * 指定クラスターを読みこみます。
   *
   * @param cluster クラスター番号（CLUSTER_NUMBER_STARTより大きいもの）を設定します。
   * @param buf 読みこまれた文字列を返します。
   *
   * @return リターン値です。=0:成功。!=0:エラーの種類
   */
  public ScsiFsStatus readCluster(int cluster, byte[] buf) {
    return readCluster(cluster, new BytePtr(buf, 0));
  }

  /**
   * 指定クラスターを読みこみます。
   *
   * @param cluster クラスター番号（CLUSTER_NUMBER_STARTより大きいもの）を設定します。
   * @param len 読みこみクラスター数を設定します。
   * @param buf 読みこみバッファーポインタを設定します。
   *
   * @return リターン値です。=0:成功。!=0:エラーの種類
   */
  public ScsiFsStatus readCluster(int cluster, int len, BytePtr buf) {
    ScsiFsStatus status;
    try {
      m_cacheSemaphore.acquire();
      // The range is read from disk first, and then the cached cluster is laid over it if it falls
      // inside. Example: cluster 10 with len 4 and cached cluster 12 replaces the bytes starting
      // two cluster sizes into buf.
      status = readSector(_clus2secn(cluster), m_bpb_SectorsPerCluster * len, buf);
      if (status.isSuccess() && (cluster <= m_cacheClus) && ((cluster + len) > m_cacheClus) && (m_cacheClus != -1)) {
        /* 未書き込みのキャッシュクラスターはキャッシュから返す */
        ByteArray.memcpy(buf.m_buf, buf.m_ofs + (m_cacheClus - cluster) * getClusterSize(), m_cache, 0, getClusterSize());
      }
      m_cacheSemaphore.release();
    }
    catch (InterruptedException e) {
      status = new ScsiFsStatus(10);
      e.printStackTrace();
    }
    return status;
  }

  /**
   * 一クラスターの書き込みを行います。
   *
   * @param cluster クラスター番号（CLUSTER_NUMBER_STARTより大きいもの）を設定します。
   * @param bufp 書き込みバッファーポインタを設定します。
   */
  public ScsiFsStatus writeCluster(int cluster, BytePtr bufp) {
    ScsiFsStatus status = new ScsiFsStatus(0);
    try {
      m_cacheSemaphore.acquire();
      // Writing a different cluster first evicts the cached one to disk. If that write fails, the
      // cache keeps the old cluster and the new data is not stored, so the caller sees the error.
      if ((cluster != m_cacheClus) && (m_cacheClus != -1)) {
        status = writeSector(_clus2secn(m_cacheClus), m_bpb_SectorsPerCluster, m_cache);
      }
      if (status.isSuccess()) {
        m_cacheClus = cluster;
        // The data is only copied into m_cache; the disk write waits for an eviction or for flush.
        ByteArray.memcpy(m_cache, bufp, m_bpb_BytesPerSector * m_bpb_SectorsPerCluster);
      }
      setWA();
      m_cacheSemaphore.release();
    }
    catch (InterruptedException e) {
      status = new ScsiFsStatus(11);
      e.printStackTrace();
    }
    return status;
  }

  /**
   * 一クラスターの書き込みを行います。
   *
   * @param cluster クラスター番号（CLUSTER_NUMBER_STARTより大きいもの）を設定します。
   * @param ptr　 書き込みバッファーを設定します。
   *
   * @return リターン値です。=0:成功。!=0:エラーの種類
   */
  public ScsiFsStatus writeCluster(int cluster, byte[] ptr) {
    return writeCluster(cluster, new BytePtr(ptr, 0));
  }

  /**
   * 複数クラスターの書き込みを行います。
   *
   * @param cluster クラスター番号（CLUSTER_NUMBER_STARTより大きいもの）を設定します。
   * @param len クラスター数を設定します。
   * @param bufp 書き込みバッファーポインタを設定します。
   */
  public ScsiFsStatus writeCluster(int cluster, int len, BytePtr bufp) {
    ScsiFsStatus status = new ScsiFsStatus(0);
    try {
      m_cacheSemaphore.acquire();
      // If the range covers the cached cluster, that data is written and the cache emptied before
      // the range is written. The range's newer data therefore ends up on disk, and later reads do
      // not return the older cached copy.
      if ((cluster <= m_cacheClus) && ((cluster + len) > m_cacheClus) && (m_cacheClus != -1)) {
        status = writeSector(_clus2secn(m_cacheClus), m_bpb_SectorsPerCluster, m_cache);
        m_cacheClus = -1;
      }
      if (status.isSuccess()) {
        status = writeSector(_clus2secn(cluster), m_bpb_SectorsPerCluster * len, bufp);
      }
      setWA();
      m_cacheSemaphore.release();
    }
    catch (InterruptedException e) {
      status = new ScsiFsStatus(11);
      e.printStackTrace();
    }
    return status;
  }

  /**
   * クラスター番号の有効範囲チェックをします。
   *
   * @param clust クラスター番号（CLUSTER_NUMBER_STARTより大きいもの）を設定します。
   *
   * @return true:有効クラスター番号である。false:無効クラスター番号（次のクラスターがない等、終了条件）である。
   */
  public boolean isValidClusterNumber(int clust) {
    /* 符号なしとして比較する */
    long clustU = clust & 0xffffffffL;
    // The comparison is unsigned, so negative ints count as out of range. Valid numbers run from 2
    // to m_TotalClusters + 1: with 1000 clusters, 2..1001 pass, while 0, 1 and 1002 fail, which
    // ends chain walks at end markers.
    return (clustU >= CLUSTER_NUMBER_START)
        && (clustU < ((m_TotalClusters + (long) CLUSTER_NUMBER_START) & 0xffffffffL));
  }

  /**
   * クラスターのバイト数を取得します。
   *
   * @return 1クラスターあたりのバイト数を返します。
   */
  public int getClusterSize() {
    return m_bpb_SectorsPerCluster * m_bpb_BytesPerSector;
  }

  /**
   * FAT上位データーバッファーキャッシュ化します。<br>
   * 成功時はm_fatCacheSemaphoreを保持したまま返ります。呼び出し側がm_FatBufferを使い終えてから解放します。
   * 
   * @param cluster クラスター番号（CLUSTER_NUMBER_STARTより大きいもの）を設定します。
   * 
   * @return メッセージを返す{@link ScsiFsStatus}クラスを返します。
   */
  private ScsiFsStatus readFatSector(int cluster) {
    long OffsetS;
    int CNT;
    int NeedFatCnt;
    long lba;

    // Each branch finds the FAT sector, counted from the first FAT, that holds this cluster's
    // entry. FAT12 rounds down to a multiple of 3 sectors: with 512-byte sectors, cluster 1100
    // sits at byte 550 × 3 = 1650, which is sector 3, so the window spans sectors 3 to 5. FAT16
    // and FAT32 use 2 or 4 bytes per entry and a one-sector window.
    if (isFAT12()) {
      NeedFatCnt = 3; /* ２クラスター分を保持 ３バイト記録 */
      OffsetS = ((((cluster) / 2) * ((long)3)) / (long)m_bpb_BytesPerSector) / NeedFatCnt * NeedFatCnt;
    } else if (isFAT16()) {
      NeedFatCnt = 1; /* ２クラスター分を保持 ４バイト記録 */
      OffsetS = ((((cluster) * ((long)2)) / (long)m_bpb_BytesPerSector) / NeedFatCnt) * NeedFatCnt;
    } else if (isFAT32()) {
      NeedFatCnt = 1; /* ２クラスター分を保持 ８バイト記録 */
      OffsetS = ((((cluster) * ((long)4)) / (long)m_bpb_BytesPerSector) / NeedFatCnt) * NeedFatCnt;
    } else {
      NeedFatCnt = 0;
      OffsetS = 0;
    }

    // The window is clipped at the end of the FAT. With 8 sectors per FAT, a FAT12 window starting
    // at sector 6 reads only 2 sectors.
    if (OffsetS + NeedFatCnt > m_bpb_SectorsPerFat)
      CNT = m_bpb_SectorsPerFat - (int) OffsetS;
    else
      CNT = NeedFatCnt;
    // Adding the reserved sectors turns the FAT-relative offset into an LBA inside the first FAT
    // copy.
    lba = OffsetS + m_bpb_ReservedSectors; /* lba */

    ScsiFsStatus status = null;
    try {
      m_fatCacheSemaphore.acquire();
      // If the window is unchanged, m_FatBuffer already holds it, including any changes not yet
      // saved.
      if (m_FatBufferLba == lba) {
        status = new ScsiFsStatus(0);
      }
      else {
        /*
         * 別のFatBufferになることがわかっているので、必要であれば書き込む
         */
        writeBackFatSector(); /* ＦＡＴ管理を書き込む。 */
        // The old window has just been merged into m_fatCache, so a window lying wholly inside the
        // cached run is copied from there. Disk is read only when it is not inside; an
        // m_fatCacheLba of 0 means there is no run.
        if ((m_fatCacheLba == 0) || (lba < m_fatCacheLba) || (lba + CNT > m_fatCacheLba + m_fatCacheContinual)) {
          /* FATのセクタキャッシュが無い */
          for (int z = 0; z < m_bpb_FatCopies; z++) {
            // Each FAT copy is tried in turn, m_bpb_SectorsPerFat apart, until one reads
            // successfully.
            status = readSector(lba, CNT, m_FatBuffer, 0, true);
            if (status.isSuccess()) {
              m_IsDirtyFatBuffer = false; /* ＦＡＴ管理を読み込み済み。 */
              m_FatBufferLba = lba;
              m_FatBufferCnt = CNT;
              break;
            }
            lba += m_bpb_SectorsPerFat; /* 別のFAT管理を有効化する */
          }
        }
        else {
          /*
           * FATのセクタキャッシュがある
           */
          ByteArray.memcpy(m_FatBuffer, 0, m_fatCache, (int)(lba-m_fatCacheLba)*m_bpb_BytesPerSector, CNT*m_bpb_BytesPerSector);
          // The window comes from the run, which is newer than disk. It is marked clean because
          // the run, not m_FatBuffer, now holds those changes.
          m_IsDirtyFatBuffer = false; /* ＦＡＴ管理を読み込み済み。 */
          m_FatBufferLba = lba;
          m_FatBufferCnt = CNT;
          status = new ScsiFsStatus(0);
        }
      }
      // On success the permit stays held for the caller, which releases it after using
      // m_FatBuffer; on failure it is released here.
      if (!status.isSuccess()) m_fatCacheSemaphore.release();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return status;
  }

  private void writeBackFatSector() {
    // Nothing happens unless the window is both dirty and loaded.
    if ((m_IsDirtyFatBuffer) && (m_FatBufferLba != 0)) {
      /* ＦＡＴ管理にキャッシュがある(ＷＲＩＴＥＢＡＣＫ） */
      m_IsDirtyFatBuffer = false; /* ＦＡＴ管理を書き込み済み。 */
      int CNT = m_FatBufferCnt;
      // There are four cases. With no run yet, the window starts one; a window inside the run
      // overwrites it; a window right after the run extends it while it fits in m_fatCacheCnt
      // sectors; anything else writes the run to disk and starts a new one. Example with 512-byte
      // sectors: for a 4-sector run at LBA 32, a window at 36 extends it to 5 sectors, while a
      // window at 100 forces a write.
      if (m_fatCacheLba == 0) {
        /* FATのセクタキャッシュはまだない */
        ByteArray.memcpy(m_fatCache, 0, m_FatBuffer, 0, CNT*m_bpb_BytesPerSector);
        m_fatCacheLba = m_FatBufferLba;
        m_fatCacheContinual = CNT;
      }
      else if ((m_FatBufferLba >= m_fatCacheLba) && (m_FatBufferLba + CNT <= m_fatCacheLba+m_fatCacheContinual)) {
        /* FATのセクタキャッシュは元々ある(置き換え） */
        ByteArray.memcpy(m_fatCache, (int)(m_FatBufferLba-m_fatCacheLba)*m_bpb_BytesPerSector, m_FatBuffer, 0, CNT*m_bpb_BytesPerSector);
      }
      else if ((m_fatCacheLba+m_fatCacheContinual == m_FatBufferLba) && (m_fatCacheContinual+CNT <= m_fatCacheCnt)) {
        /* FATのセクタキャッシュの後部に繋がる場合 */
        ByteArray.memcpy(m_fatCache, m_fatCacheContinual*m_bpb_BytesPerSector, m_FatBuffer, 0, CNT*m_bpb_BytesPerSector);
        m_fatCacheContinual += CNT;
      }
      else {
        //書き出し
        if (!writeBackFatCache().isSuccess()) { m_IsDirtyFatBuffer = true; return; } /* 書き出せなければキャッシュもバッファーも残す */
        ByteArray.memcpy(m_fatCache, 0, m_FatBuffer, 0, CNT*m_bpb_BytesPerSector);
        m_fatCacheLba = m_FatBufferLba;
        m_fatCacheContinual = CNT;
      }
      setWA();
    }
  }

  private ScsiFsStatus writeBackFatCache() {
    ScsiFsStatus status = new ScsiFsStatus(0);
    if ((m_fatCacheLba != 0) && (m_fatCacheContinual != 0)) {
      /* ＦＡＴ管理にキャッシュがある(ＷＲＩＴＥＢＡＣＫ） */
      long lba = m_fatCacheLba;
      int CNT = m_fatCacheContinual;
      // The same run is written to each FAT copy at the same relative position, since the copies
      // lie m_bpb_SectorsPerFat apart. A failure in any copy keeps the whole run, so a later flush
      // retries all copies.
      for (int z=0; z<m_bpb_FatCopies; z++) {
        /*
         * FATの数だけ書き込みを行う。
         */
        if (!writeSector(lba, CNT, m_fatCache, 0, true).isSuccess()) status = new ScsiFsStatus(11);
        lba += m_bpb_SectorsPerFat; /* 次のFATへ */
      }
      if (!status.isSuccess()) return status; /* 書き込めなければキャッシュを残す */
      m_fatCacheLba = 0;
      m_fatCacheContinual = 0;
    }
    return status;
  }

  /**
   * 次のクラスター番号（FAT内から）を接続（コネクト）を取得します。
   * 
   * @param cluster クラスター番号（CLUSTER_NUMBER_STARTより大きいもの）を設定します。
   * 
   * @return ステータスを返します。次のクラスター番号は{@link ScsiFsStatus#getClusterNumber}で取得します。
   */
  public ScsiFsStatus getClusterNumberInFat(int cluster) {
    ScsiFsStatus retStatus;
    retStatus = readFatSector(cluster);
    if (retStatus.isSuccess() == false) return retStatus;
    int retValue = 0;
    // FAT12 packs two 12-bit entries into 3 bytes. Cluster 5 is odd, so with ofs = 5 / 2 × 3 = 6
    // it takes the high nibble of byte 7 as its low 4 bits and byte 8 as its high 8 bits. Cluster
    // 4 takes byte 6 plus the low nibble of byte 7, and the & 0xfff drops the rest.
    if (isFAT12()) {
      /*
       * FAT12用はセクタを越えても良いように作る
       */
      int NeedFatCnt = 3; /* ２クラスター分を保持 ３バイト記録 */
      // The modulo maps the byte position into the 3-sector window loaded by readFatSector. With
      // 512-byte sectors, cluster 1100 at byte 1650 lands at 1650 % 1536 = 114.
      int ofs = ((cluster) / 2 * NeedFatCnt) % (m_bpb_BytesPerSector * NeedFatCnt);
      int RetW1, RetW2;
      if ((cluster & 1) == 0) {
        /*
         * 偶数番クラスター（１クラスター分）を取り扱う
         */
        RetW1 = ((int) m_FatBuffer[ofs + 0]) & 0xff;
        RetW2 = ((((int) m_FatBuffer[ofs + 1]) & 0xff) << 8);
        retValue = (RetW1 | RetW2);
      } else {
        /*
         * 奇数番クラスター（１クラスター分）を取り扱う
         */
        RetW1 = ((((int) m_FatBuffer[ofs + 1]) & 0xff) >> 4) & 0x0f;
        RetW2 = ((((int) m_FatBuffer[ofs + 2]) & 0xff) << 4);
        retValue = (RetW1 | RetW2);
      }
      retValue &= 0xfff;
      // Values above 0xff6 are widened by OR with 0x0ffffff0, so 0xff7 becomes CLUSTER_NUMBER_BAD
      // and 0xfff becomes CLUSTER_NUMBER_END.
      if (retValue < CLUSTER_NUMBER_START) {
        retValue = 0; /* ０、１は空きとして扱う */
      } else if (retValue > 0xff6) {
        retValue |= 0x0ffffff0;
      }
    } else if (isFAT16()) {
      // FAT16 entries are 2 bytes. With 512-byte sectors, cluster 300 is at byte 600, which
      // readFatSector loaded as sector 1, at offset 600 % 512 = 88. Widening follows the FAT12
      // rule, so 0xffff becomes CLUSTER_NUMBER_END.
      int ofs = (cluster * 2) % (m_bpb_BytesPerSector * 1);
      retValue = Endian.getWordAsLE(m_FatBuffer, ofs);
      if (retValue < CLUSTER_NUMBER_START) {
        retValue = 0; /* ０、１は空きとして扱う */
      } else if (retValue > 0xfff6) {
        retValue |= 0x0ffffff0;
      }
    } else if (isFAT32()) {
      // FAT32 entries are 4 bytes and are returned as read. With 512-byte sectors, cluster 1000 is
      // at byte 4000, in sector 7 at offset 416.
      int ofs = (cluster * 4) % (m_bpb_BytesPerSector * 1);
      retValue = Endian.getDwordAsLE(m_FatBuffer, ofs);
    }
    // Releases the permit that readFatSector left held.
    m_fatCacheSemaphore.release();
    retStatus.setClusterNumber(retValue);
    return retStatus;
  }

  /**
   * FATセクタキャッシュ上に次のクラスター番号（接続（コネクト））を書き込みます。<br>
   * 空きクラスターを見つける為に、m_FatBufferLbaの設定もします。
   *
   * @param cluster クラスター番号（CLUSTER_NUMBER_STARTより大きいもの）を設定します。
   * @param dn クラスター番号（CLUSTER_NUMBER_STARTより大きいもの）を設定します。
   */
  private ScsiFsStatus setClusterNumberInFat(int cluster, int dn) {
    ScsiFsStatus retStatus;
    retStatus = readFatSector(cluster);
    if (retStatus.isSuccess() == false) return retStatus;
    if (isFAT12()) {
      /*
       * 一度はエラーチェックのためＦＡＴを読み込んでいたはず * ３バイト記録
       */
      int ofs = ((cluster) / 2 * 3) % (m_bpb_BytesPerSector * 3);
      if ((cluster & 1) == 0) {
        /*
         * 偶数番クラスター（１クラスター分）を取り扱う
         */
        m_FatBuffer[ofs + 0] = (byte) (((dn >> 0) & 0xff));
        m_FatBuffer[ofs + 1] &= 0xf0; /* 該当位置のビットをクリア */
        m_FatBuffer[ofs + 1] |= (byte) ((dn >> 8) & 0xf); /* 該当位置のビットを更新 */
      } else {
        /*
         * 奇数番クラスター（１クラスター分）を取り扱う
         */
        m_FatBuffer[ofs + 1] &= 0x0f; /* 該当位置のビットをクリア */
        m_FatBuffer[ofs + 1] |= (byte) ((dn << 4) & 0xf0); /* 該当位置のビットを更新 */
        m_FatBuffer[ofs + 2] = (byte) (((dn >> 4) & 0xff));
      }
    } else if (isFAT16()) {
      int ofs = (cluster * 2) % (m_bpb_BytesPerSector * 1);
      Endian.setWordAsLE(m_FatBuffer, ofs, dn);
    } else if (isFAT32()) {
      int ofs = (cluster * 4) % (m_bpb_BytesPerSector * 1);
      Endian.setDwordAsLE(m_FatBuffer, ofs, dn);
    }
    // The change lives only in m_FatBuffer until a window change, writeBackFatSector or flush
    // moves it towards disk.
    m_IsDirtyFatBuffer = true; /* ＦＡＴ管理が書き込み済み扱い */
    m_fatCacheSemaphore.release();
    return retStatus;
  }

  /**
   * 次のクラスター番号（FAT内から）の取得をします。
   *
   * @param cluster クラスター番号（CLUSTER_NUMBER_STARTより大きいもの）を設定します。
   *
   * @return 次のクラスター番号を返します。
   */
  public int getNextClusterNumber(int cluster) {
    // Instead of a status, the caller gets CLUSTER_NUMBER_END for an out-of-range cluster and
    // CLUSTER_NUMBER_BAD when the FAT cannot be read.
    if (isValidClusterNumber(cluster) == false) return CLUSTER_NUMBER_END;
    ScsiFsStatus retStatus = getClusterNumberInFat(cluster);
    if (retStatus.isSuccess() == false) return CLUSTER_NUMBER_BAD;
    return retStatus.getClusterNumber();
  }
  
  /**
   * 空きクラスター検索をします。
   * 
   * <p>
   * 空き情報をm_FreeClusterNumbersに格納します。
   * 完了時にセマフォの解放をします。
   * </p><p>
   * 空き情報を一気に読み込むとファイルシステムの動作が制限される為、一度にm_FreeClusterNumbers配列分を
   * 検索したらリターンします。この為空きクラスターの件数は不正確です。<br>
   * 空き情報は循環して検索します。
   * </p>
   */
  private ScsiFsStatus scanFreeClusters(boolean countup) {
    ScsiFsStatus status;
    try {
      // If a scan is already running, this waits for it to finish and returns without scanning
      // again, and the caller uses the list that scan produced.
      if (m_scanSemaphore.availablePermits() == 0) {
        m_scanSemaphore.acquire();
        m_scanSemaphore.release();
        return new ScsiFsStatus(0);
      }
      m_dev.acquirePriority();
      m_scanSemaphore.acquire();  
      status = null;
      // The counting pass reads every entry to set m_FreeClusters exactly and restarts the
      // circular position at 0. A cancellation leaves the count at 0, which makes getFreeClusters
      // rescan next time.
      if (countup) {
        int free = 0;
        for (int i=0; i<m_TotalClusters; i++) {
          if (isCanceled()){
            clearCanceled();
            m_FreeClusters = 0;
            m_FreeScan = 0;
            m_scanSemaphore.release();
            m_dev.releasePriority();
            return new ScsiFsStatus(1);
          }
          status = getClusterNumberInFat(i+CLUSTER_NUMBER_START);
          if (status.isSuccess() && (status.getClusterNumber() == 0)){
            free++;
          }
        }
        m_FreeClusters = free;
        m_FreeScan = 0;
      }
      // The fill pass walks from m_FreeScan, wrapping at m_TotalClusters, and stops after 1024
      // free clusters. Example: with 1000 clusters and m_FreeScan at 998, it checks clusters 1000
      // and 1001, then 2, 3 and so on, and the next scan resumes after the last cluster checked.
      Arrays.fill(m_FreeClusterNumbers, 0);
      int count = 0;
      for (int i=0; i<m_TotalClusters; i++) {
        if (isCanceled()){
          clearCanceled();
          m_scanSemaphore.release();
          m_dev.releasePriority();
          return new ScsiFsStatus(1);
        }
        int cln = (m_FreeScan++) + CLUSTER_NUMBER_START;
        if (m_FreeScan >= m_TotalClusters)  m_FreeScan = 0;
        status = getClusterNumberInFat(cln);
        if (status.isSuccess() && (status.getClusterNumber() == 0)){
          m_FreeClusterNumbers[count++] = cln;
          if (count >= FREE_CLUSTER_NUMBERS_MAX) break;
        }
      }
      m_scanSemaphore.release();
      m_dev.releasePriority();
    } catch (InterruptedException e) {
      status = new ScsiFsStatus(1);
      e.printStackTrace();
    }
    return status;
  }

  /**
   * 空きクラスターを新規にリンクさせます。<br>
   * fld_preが0の場合は、該当クラスターの固定化をするだけになります。（新しい論理テーブルの頭）<br> 
   * 他のプロセスでも使用されるので、動的にＥＯＳにしているか、クラスタ配分前に全消去の必用あり。<br>
   * 
   * @param fld_pre 直前にリンクさせるクラスターを設定します。
   * @return クラスター番号を返します。
   */
  public ScsiFsStatus allocateCluster(int fld_pre) {
    return allocateCluster(fld_pre, true);
  }

  /**
   * 空きクラスターを新規にリンクさせます。<br>
   * fld_preが0の場合は、該当クラスターの固定化をするだけになります。（新しい論理テーブルの頭）<br> 
   * 他のプロセスでも使用されるので、動的にＥＯＳにしているか、クラスタ配分前に全消去の必用あり。<br>
   * 
   * @param fld_pre 直前にリンクさせるクラスターを設定します。
   * @param retry falseであればリトライをしません(自身を呼び出すときのため)
   * @return クラスター番号を返します。
   */
  public ScsiFsStatus allocateCluster(int fld_pre, boolean retry) {
    ScsiFsStatus retStatus;
    
    try {
      m_scanSemaphore.acquire(); /* 空き情報を取り終えるまで空きクラスター検索を待たせる */
    }
    catch (InterruptedException e) {
      e.printStackTrace();
      return new ScsiFsStatus(1);
    }
      
    // The first non-zero slot is taken. The previous cluster, if given, is linked to it, and it is
    // marked CLUSTER_NUMBER_END so it ends the chain. Both changes stay in the FAT buffers until
    // they are written back.
    for (int i=0; i<FREE_CLUSTER_NUMBERS_MAX; i++) {
      if (m_FreeClusterNumbers[i] != 0) {
        int fld = m_FreeClusterNumbers[i];
        if (fld_pre != 0) {
          retStatus = setClusterNumberInFat(fld_pre, fld);
          if (retStatus.isSuccess() == false) { m_scanSemaphore.release(); return retStatus; }
        }
        retStatus = setClusterNumberInFat(fld, CLUSTER_NUMBER_END);
        if (retStatus.isSuccess() == false) { m_scanSemaphore.release(); return retStatus; }
        m_FreeClusterNumbers[i] = 0;
        m_FreeClusters--;
        m_scanSemaphore.release();
        retStatus.setReturnValue(fld);
        return retStatus;
      }
    }
    // The list is empty, so the lock is dropped to let scanFreeClusters refill it. Allocation is
    // then retried once with retry false, so it recurses at most once, and status 5 is returned
    // when no free cluster is known.
    m_scanSemaphore.release();
    //最新版の空き情報を読み込む
    retStatus = scanFreeClusters(false);
    if (retStatus.isSuccess() == false) return retStatus;
    if (m_FreeClusters == 0){
      retStatus.setStatus(5);
      return retStatus;
    } else if (retry){
      return allocateCluster(fld_pre, false);
    }else{
      retStatus.setStatus(5);
      return retStatus;
    }
  }
  
  /**
   * 空きクラスターを新規にリンクさせます。<br>
   * 直後にFATセクターの書き戻しをします。<br>
   * fld_preが0の場合は、該当クラスターの固定化をするだけになります。（新しい論理テーブルの頭）<br> 
   * 他のプロセスでも使用されるので、動的にＥＯＳにしているか、クラスタ配分前に全消去の必用あり。<br>
   * @param fld_pre 直前にリンクさせるクラスターを設定します。
   * @return クラスター番号を返します。
   */
  public ScsiFsStatus allocateClusterWithWriteBack(int fld_pre) {
    // This also merges the changed FAT window into m_fatCache. The disk copy is written by flush,
    // or when the run cannot grow.
    ScsiFsStatus errno = allocateCluster(fld_pre);
    if (errno.isSuccess())
      writeBackFatSector(); /* ＦＡＴ管理を書き込む。 */
    return errno;
  }
  
  /**
   * 空きクラスターを新規に複数繋げます。<br>
   * 他のプロセスでも使用されるので、動的にＥＯＳにしているか、クラスタ配分前に全消去の必用あり。<br>
   * 
   * @param count クラスター数を設定します。
   * @param fld_pre 直前にリンクさせるクラスターを設定します。
   * @param fld 戻り値クラスター番号(nullであれば結果を返さない)
   * @return クラスター番号を返します。
   */
  public ScsiFsStatus allocateClusters(int count, int fld_pre, int[] fld) {
    return allocateClusters(count, fld_pre, fld, 0);
  }
    
  /**
   * 空きクラスターを新規に複数繋げます。<br>
   * 他のプロセスでも使用されるので、動的にＥＯＳにしているか、クラスタ配分前に全消去の必用あり。<br>
   * 
   * @param count クラスター数を設定します。
   * @param fld_pre 直前にリンクさせるクラスターを設定します。
   * @param fld 戻り値クラスター番号(nullであれば結果を返さない)
   * @param offset fldへのオフセット値
   * @return クラスター番号を返します。
   */
  public ScsiFsStatus allocateClusters(int count, int fld_pre, int[] fld, int offset) {
    // Example: count 3 with fld_pre 50. If free clusters 60 and 61 are linked as 50→60→61 and the
    // third allocation fails, 50 is set back to CLUSTER_NUMBER_END and deallocateClusters frees 60
    // and 61 before the error returns. On success the return value is the first new cluster.
    ScsiFsStatus retStatus = new ScsiFsStatus(0);
    int firstCls = 0;
    int orgPre = fld_pre;
    for (int i=0; i<count; i++) {
      retStatus = allocateCluster(fld_pre);
      if (!retStatus.isSuccess()){ // エラー
        if (firstCls != 0){
          //allocateしたクラスターがあれば開放
          if (orgPre != 0) setClusterNumberInFat(orgPre, CLUSTER_NUMBER_END); // 延ばしたチェーンの最後を元に戻す
          deallocateClusters(firstCls);
        }
        return retStatus;
      }
      fld_pre = retStatus.getClusterNumber();
      if (firstCls == 0)
        firstCls = fld_pre;
      // fld receives each new cluster in chain order, starting at fld[offset], so it needs room
      // for count entries from there.
      if (fld != null)  fld[i+offset] = fld_pre;
    }
    retStatus.setReturnValue(firstCls);
    return retStatus;
  }

  /**
   * 次のクラスター情報も含め繋がりをクリアするだけの機能です。
   * 
   * @param fst_cls クラスター番号（CLUSTER_NUMBER_STARTより大きいもの）を設定します。
   */
  public ScsiFsStatus deallocateClusters(int fst_cls) {
    try {
      // Waits for a running scan to end before entries are freed.
      if (m_scanSemaphore.availablePermits() == 0){
        m_scanSemaphore.acquire();  
        m_scanSemaphore.release();
      }
    }
    catch (InterruptedException e) {
      e.printStackTrace();
    }
    ScsiFsStatus retStatus = new ScsiFsStatus(0);
    // Walks the chain and zeroes each entry until the next number is out of range (end marker, bad
    // marker or 0). Freed clusters are not added to m_FreeClusterNumbers; a later scan finds them.
    while (isValidClusterNumber(fst_cls)) {
      retStatus = getClusterNumberInFat(fst_cls);
      if (!retStatus.isSuccess()) {
        break;
      }
      m_FreeClusters++;
      setClusterNumberInFat(fst_cls, 0);
      fst_cls = retStatus.getClusterNumber();
    }
    writeBackFatSector(); /* ＦＡＴ管理を書き込む。 */
    return retStatus;
  }
  
  /**
   * 読みこまれたフォルダ情報からトータルクラスター数を設定します。
   *
   * @return クラスター数を返します。
   */
  public ScsiFsStatus getTotalClusters() {
    ScsiFsStatus status= new ScsiFsStatus(0);
    // Status 16 is returned when the volume is not in a FAT mode.
    if (isFAT()) {
      status.setReturnValue(m_TotalClusters);
    } else {
      status.setStatus(16);
    }
    return status;
  }

  /**
   * 空きクラスター数を取得します。
   *
   * @param force trueなら最新の値の取得をします。falseでは０の場合のみ取得をします。
   *
   * @return 空きクラスター数を返します。
   */
  public ScsiFsStatus getFreeClusters(boolean force) {
    ScsiFsStatus status = new ScsiFsStatus(0);
    // Only a counting scan gives an exact figure, so it runs when forced or when the count is 0. A
    // count of 0 is also what init leaves for an unknown FSInfo count, and what a cancelled scan
    // leaves.
    if ((m_FreeClusters == 0) || force) {
      status = scanFreeClusters(true);
    }
    if (status.isSuccess()){
      status.setReturnValue(m_FreeClusters);
    }
    return status;
  }

  /**
   * 最新のFSInfoセクターを保存します。
   *
   * @param free 空きクラスター数を設定します。
   * @param fld 未使用クラスター番号を設定します。
   */
  private ScsiFsStatus SaveFsInfo(int free, int fld) {
    return SaveFsInfo(m_bpb_FsInfoSector, m_bpb_BackupBootSector, free, fld);
  }
  
  /**
   * 最新のFSInfoセクターを保存します。
   * 
   * @param fsinfo_BootSectorOfs ＦＳＩＮＦＯセクター（ブートセクター）までのオフセットLBA値を設定します。
   * @param backup_BootSectorOfs ブートセクター（ブートセクター）までのオフセットLBA値を設定します。
   * @param free 空きクラスター数を設定します。
   * @param fld 未使用クラスター番号を設定します。
   */
  private ScsiFsStatus SaveFsInfo(long fsinfo_BootSectorOfs,
                      int backup_BootSectorOfs, int free, int fld) {
    // Builds a fresh FSInfo sector carrying the same signatures init checks, with the free count
    // at 0x1E8 and the next-free hint at 0x1EC; all other bytes are zero.
    byte[] fsinfo = new byte[getSectorSize()];
    ByteArray.memclr(fsinfo);

    Endian.setDwordAsLE(fsinfo, 0 + 0x00000000, 0x41615252);
    Endian.setDwordAsLE(fsinfo, 0 + 0x000001E4, 0x61417272);
    Endian.setDwordAsLE(fsinfo, 0 + 0x000001E8, free);
    Endian.setDwordAsLE(fsinfo, 0 + 0x000001EC, fld);
    Endian.setWordAsLE(fsinfo, 0 + 0x000001FE, 0xaa55);

    // The backup copy, at backup_BootSectorOfs plus the FSInfo offset, is written first; if that
    // write fails, the primary is left untouched.
    ScsiFsStatus status = writeSector(backup_BootSectorOfs + fsinfo_BootSectorOfs, 1, fsinfo);
    if (!status.isSuccess()) return status;
    status = writeSector(fsinfo_BootSectorOfs, 1, fsinfo);
    return status;     
  }
  
  private int inspectFileSystemMode(byte[] rbuf) {
    // The type string sits at offset 54 in a FAT12/16 boot sector and at 82 in a FAT32 one; init
    // stores the result 1, 2, 3 or 0 in m_FsMode.
    if (ByteArray.memcmp(rbuf, 54, "FAT12   ", 8) == 0) {
      return 1;
    }
    if (ByteArray.memcmp(rbuf, 54, "FAT16   ", 8) == 0) {
      return 2;
    }
    if (ByteArray.memcmp(rbuf, 82, "FAT32   ", 8) == 0) {
      return 3;
    }
    return 0;
  }

  /**
   * After the base close, a running repair thread is told to stop and is waited for.
   */
  public void close() {
    super.close();
    abortRepair();
  }
  
  /**
   * As with close, a running repair is stopped after the base purge.
   */
  public void purge() {
    super.purge();
    abortRepair();
  }
  
  /**
   * フラッシュを行います。
   *
   * @return リターン値です。0で成功です。それ以外はエラー値です。
   */
  public ScsiFsStatus flush() {
    ScsiFsStatus status = new ScsiFsStatus(0);
    ScsiFsStatus fatStatus = new ScsiFsStatus(0);
    try {
      // FAT changes are written first, all under the FAT lock: the window is merged into the run,
      // and then the run goes to every FAT copy.
      m_fatCacheSemaphore.acquire();
      writeBackFatSector(); /* ＦＡＴ管理を書き込む。 */
      fatStatus = writeBackFatCache();
      m_fatCacheSemaphore.release();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    // FSInfo is rewritten only on FAT32, and only when the free count differs from the last value
    // saved here.
    if (isFAT32() && (m_FreeClusters != m_FreeClustersOrg)) {
      status = getFreeClusters(false);
      // The next-free hint is the first list slot, which may be 0 if that slot has already been
      // consumed.
      int fld = m_FreeClusterNumbers[0];
      if (!status.isSuccess()) {
        fld = -1; /* 不明(-1)はFSINFOにだけ書き、空きクラスター情報には入れない */
        status.setReturnValue(-1);
      }
      SaveFsInfo(status.getReturnValue(), fld);
      m_FreeClustersOrg = m_FreeClusters;
    }
    // The pending cluster is written last, and the cache is emptied only if that write succeeds.
    if (m_cacheClus != -1) {
      try {
        m_cacheSemaphore.acquire();
        status = writeSector(_clus2secn(m_cacheClus), m_bpb_SectorsPerCluster, m_cache);
        if (status.isSuccess()) m_cacheClus = -1;
        m_cacheSemaphore.release();
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    return fatStatus.isSuccess() ? status : fatStatus; /* FATを書き込めなければその失敗を返す */
  }

  /**
   * ボリュームラベル名の取得をします。
   *
   * @return ルートディレクトリーから取得したボリュームラベルを{@link ScsiFsStatus}で返します。
   */
  public ScsiFsStatus getVolumeLabel() {
    return m_dirRoot.getVolumeLabel();
  }

  /**
   * 対象のファイルシステムの初期化をして、
   * ルートディレクトリーのオープンまでをします。
   *
   * @return リターン値です。=0:成功。!=0:エラーの種類
   */
  @SuppressWarnings("unused")
  public ScsiFsStatus init() {
    ScsiFsStatus status;
    byte[] boot = new byte[m_dev.getSectorSize()];
    // Sector 0 of the volume is the boot sector, which holds the parameter block parsed below.
    status = readSector(0L, 1, boot);
    if (!status.isSuccess()) {
      close();
      return status;
    }
    m_FsMode = inspectFileSystemMode(boot);
    /*
     * パラメータブロックを再チェックします。
     */
    if (isFAT() == false) {
      close();
      status.setStatus(16);
      return status;
    }
    if (isFAT32()) {
      // For FAT32 the root directory is the cluster chain named at offset 0x2C. The 32-bit FAT
      // size at 0x24 is used when the 16-bit field is 0, and the total sector count falls back to
      // its 32-bit field in the same way.
      m_bpb_BytesPerSector =Endian.getWordAsLE (boot, 0x0000000B);
      m_bpb_SectorsPerCluster = Endian.getByteAsLE(boot, 0x0000000D);
      m_bpb_ReservedSectors = Endian.getWordAsLE(boot, 0x0000000E);
      m_bpb_FatCopies =Endian.getByteAsLE (boot, 0x00000010);
      m_bpb_RootDirEntries = 0; /* FAT32時のルートディレクトリーエントリー数は０ */
      m_bpb_RootDirCluster = Endian.getDwordAsLE(boot, 0x0000002C);
      m_bpb_TotalSectors=Endian.getWordAsLE (boot, 0x00000013);
      if (m_bpb_TotalSectors == 0) m_bpb_TotalSectors = (Endian.getDwordAsLE(boot, 0x00000020) & 0xffffffffL);
      m_bpb_SectorsPerFat=Endian.getWordAsLE (boot, 0x00000016);
      if (m_bpb_SectorsPerFat == 0) m_bpb_SectorsPerFat = Endian.getDwordAsLE(boot, 0x00000024);
      m_bpb_FsInfoSector=Endian.getWordAsLE(boot, 0x00000030);
      m_bpb_BackupBootSector=Endian.getWordAsLE(boot, 0x00000032);
    } else {
      /* FAT12/16 */
      m_bpb_BytesPerSector =Endian.getWordAsLE (boot, 0x0000000B);
      m_bpb_SectorsPerCluster = Endian.getByteAsLE(boot, 0x0000000D);
      m_bpb_ReservedSectors = Endian.getWordAsLE(boot, 0x0000000E);
      m_bpb_FatCopies =Endian.getByteAsLE (boot, 0x00000010);
      m_bpb_HiddenSectors=Endian.getDwordAsLE(boot, 0x0000001c)&0xffffffffL; /* ここまでＦＡＴ３２といっしょ */
      m_bpb_RootDirEntries = Endian.getWordAsLE(boot, 0x00000011);
      m_bpb_RootDirCluster = Endian.getDwordAsLE(boot, 0x0000002C);
      m_bpb_TotalSectors=Endian.getWordAsLE (boot, 0x00000013);
      if (m_bpb_TotalSectors == 0)  m_bpb_TotalSectors = (Endian.getDwordAsLE(boot, 0x00000020) & 0xffffffffL);
      m_bpb_SectorsPerFat = Endian.getWordAsLE(boot, 0x00000016);
      m_bpb_RootDirCluster = 0; /* Ｆａｔ１２／１６はルートクラスターは無いので０に変更 */
      // On FAT12/16 the fixed root region follows all FAT copies, so its LBA is the reserved
      // sectors plus the FAT sectors times the number of copies.
      m_RootDirLBA = (m_bpb_ReservedSectors + (m_bpb_SectorsPerFat * m_bpb_FatCopies));
    }
    // A zero in any of these would give a zero divisor or an empty layout in the arithmetic below,
    // so the volume is rejected with status 16.
    if ((m_bpb_BytesPerSector == 0) || (m_bpb_SectorsPerCluster == 0) || (m_bpb_ReservedSectors == 0)
        || (m_bpb_FatCopies == 0) || (m_bpb_SectorsPerFat == 0)) {
      close();
      status.setStatus(16);
      return status;
    }
    /* 1セクターあたりのバイト数は512～4096の2のべき乗、1クラスターあたりのセクター数は2のべき乗 */
    if ((m_bpb_BytesPerSector < 512) || (m_bpb_BytesPerSector > 4096)
        || (Integer.bitCount(m_bpb_BytesPerSector) != 1)
        || (m_bpb_SectorsPerCluster < 0) || (m_bpb_SectorsPerCluster > 128)
        || (Integer.bitCount(m_bpb_SectorsPerCluster) != 1)) {
      close();
      status.setStatus(16);
      return status;
    }
  
    /* クラスターの開始位置ＬＢＡを計算します */
    int rootRoom = 0;
    // The FAT12/16 root size is rounded up to whole sectors: 512 entries × 32 bytes over 512-byte
    // sectors is 32 sectors.
    if (isFAT32() == false) {
      /* Fat12/16 ではルートディレクトリが使用している分のＬＢＡを加算する */
      rootRoom = ((m_bpb_RootDirEntries * 32) + m_bpb_BytesPerSector - 1) / m_bpb_BytesPerSector;
      m_RootDirBuffer = new byte[rootRoom * m_bpb_BytesPerSector];
    }
    // Example: 1 reserved sector, 9 sectors per FAT, 2 copies and 14 root sectors put cluster 2 at
    // LBA 1 + 18 + 14 = 33.
    m_bpb_ClusterStartLba = (m_bpb_ReservedSectors + (m_bpb_SectorsPerFat * m_bpb_FatCopies) + rootRoom);
  
    /*
     * トータルクラスター数の計算をします。
     */
    if (m_bpb_TotalSectors <= m_bpb_ClusterStartLba) {
      close();
      status.setStatus(16);
      return status;
    }
    // Data sectors are divided by sectors per cluster and rounded down, so a partial trailing
    // cluster is not counted. For example, 2880 sectors with a start of 33 and 1 sector per
    // cluster give 2847 clusters.
    m_TotalClusters = (int)((m_bpb_TotalSectors - ((int)m_bpb_ClusterStartLba)) / m_bpb_SectorsPerCluster);
    /*
     * FATバッファの確保をします。
     */
    if (isFAT12()) {
      m_FatBuffer = new byte[m_bpb_BytesPerSector * FAT12_BUFFER_MAX]; /* セクタ単位で読み込むのでセクタ以上のサイズが必用 */
    } else if (isFAT16()) {
      m_FatBuffer = new byte[m_bpb_BytesPerSector * FAT16_BUFFER_MAX]; /* セクタ単位で読み込むのでセクタ以上のサイズが必用 */
    } else if (isFAT32()) {
      m_FatBuffer = new byte[m_bpb_BytesPerSector * FAT32_BUFFER_MAX]; /* セクタ単位で読み込むのでセクタ以上のサイズが必用 */
    }
    if (m_FatBuffer == null) {
      close();
      status.setStatus(17);
      return status;
    }
    m_FatBufferLba = 0;
  
    m_fatCache = new byte[32768];
    // The run can hold 64 sectors when sectors are 512 bytes, or 8 when they are 4096 bytes.
    m_fatCacheCnt = m_fatCache.length/m_bpb_BytesPerSector;
    m_fatCacheLba = 0;
    m_fatCacheContinual = 0;
    m_fatCacheSemaphore = new Semaphore(1);

    /*
     * クラスタバッファの準備
     */
    m_cacheClus = -1;
    m_cache = new byte[m_bpb_BytesPerSector*m_bpb_SectorsPerCluster];
    m_cacheSemaphore = new Semaphore(1);
    if (m_cache == null) {
      close();
      status.setStatus(17);
        return status;
    }
    // Held in an array so the anonymous Runnable below can read a value that is decided after its
    // declaration.
    final boolean[] countup = { true };
    /*
     * FAT32ではFSINFOから空きクラスター数を読み込みます。
     */
    if (isFAT32()) {
      byte[] fsinfo = new byte[getSectorSize()];
      ScsiFsStatus fstatus = readSector(m_bpb_FsInfoSector, 1, fsinfo);
      if (fstatus.isSuccess()) {
        // A valid FSInfo sector with a known free count (not -1) skips the counting pass.
        // Otherwise the count starts at 0 and the background scan counts.
        if ((Endian.getDwordAsLE(fsinfo, 0 + 0x00000000) == 0x41615252)
            && (Endian.getDwordAsLE(fsinfo, 0 + 0x000001E4) == 0x61417272)
            && (Endian.getWordAsLE(fsinfo, 0 + 0x000001FE) == 0xaa55)){
          m_FreeClusters = Endian.getDwordAsLE(fsinfo, 0 + 0x000001E8); /* 空きクラスター数 */
          if (m_FreeClusters == -1) {
            m_FreeClusters = 0;
          }
          else {
            countup[0] = false;
          }
        }
      }
    }
    m_FreeClustersOrg = -1;
    m_scanSemaphore = new Semaphore(1);
    // The first scan runs on its own thread, so init can return before a long FAT walk ends;
    // allocations may meanwhile wait on m_scanSemaphore.
    if (!TransferSetting.no_background_thread) {
      new Thread(new Runnable() {
        public void run() {
          /* 何かしらのコマンド処理を行うために空きを検索します（処理に時間が掛かる） */
          scanFreeClusters(countup[0]);
        }
      }).start();
    }
    m_dirRoot = new FatDirectory(this);
    // FAT32 opens the root as a chain starting at its BPB cluster, while FAT12/16 open the fixed
    // root region.
    if (isFAT32()) {
      FatDirEntryInfo dei = new FatDirEntryInfo();
      dei.m_StartClusterNumber = m_bpb_RootDirCluster;
      status = m_dirRoot.open(dei);
    } else {
      status = m_dirRoot.openRootDirForFat16();
    }
    if (!status.isSuccess()) {
      close();
      return status;
    }
    m_dirRoot.setIsRoot(true);

    // Repair starts on its own only when auto_repair is on and background threads are allowed.
    if (auto_repair && !TransferSetting.no_background_thread) {
      repair();
    }

    return status;
  }
  
  /**
   * リペアが終了するまで待機する
   */
  public void waitRepairFinish() {
    // Acquiring and then releasing lets every waiter through once the repair thread releases its
    // permit.
    if (m_repairState == repairStateInProgress) {
      if (m_repairSem.availablePermits() == 0) {
        try {
          m_repairSem.acquire();
          m_repairSem.release(); /* 他の待機者のために戻す */
        }
        catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * 現在のreapirStateを取得する
   * 
   * @return リペアステータス。
   * 
   */
  public int getRepairState() {
    return m_repairState;
  }

  /**
   * チェック済みフラグが立っていてもrepair処理を行うかを設定する。
   * 
   * @param _forceRepair true: チェック済みでもrepairを行う。
   */
  public static void setRepairForce(boolean _forceRepair) {
    m_repairForce = _forceRepair;
  }

  /**
   * repair処理をチェックのみで行うかを設定する。
   * trueの場合はチェック済みフラグを書き込まない。
   * 
   * @param _checkOnly true:チェックのみ
   */

  public static void setRepairCheckOnly(boolean _checkOnly) {
    m_repairCheckOnly = _checkOnly;
  }

  /**
   * checkonly時にrepair必要かどうかの情報を返す。
   * 
   * @return checkonly時にrepairが必要な場合はtrue
   */
  public boolean isRepairRequired() {
    waitRepairFinish();
    return m_repairRequired;
  }

  /**
   * repairに成功したかを返す。
   * 
   * @return repairに成功したらtrue
   */

  public boolean isRepairSuccess() {
    waitRepairFinish();
    return m_repairSuccess;
  }

  /**
   * フォルダ単位でrepair処理を一時停止する
   */
  public void pauseRepair() {
    // Taking the single permit pauses repair; the check avoids blocking when a pause is already in
    // place.
    if (m_repairPause.availablePermits() > 0) {
      try {
        m_repairPause.acquire();
      }
      catch (InterruptedException e) {
      }
    }
  }

  /**
   * repair処理を再開する
   */
  public void resumeRepair() {
    if (m_repairPause.availablePermits() == 0) {
      m_repairPause.release();
    }
  }

  /**
   * repair処理を中断する
   */

  public void abortRepair() {
    Log("Abort request");
    // Only a running repair is aborted. The flag is raised, any pause is lifted so the thread can
    // see the flag, and the call blocks until the thread ends before clearing it.
    if (m_repairState == repairStateInProgress) {
      m_repairAbort = true;
      resumeRepair(); // pause要求の可能性があるので
      waitRepairFinish();
      m_repairAbort = false;
    }
  }

  /**
   * 実行中のrepair処理の終了を待ち、check onlyを解除してrepair処理を開始する
   */
  public void repairImmediately() {
    waitRepairFinish();
    // Clearing check-only makes the new run write the check-done flag if it succeeds.
    m_repairCheckOnly = false; // repairを予約
    repairAll();
  }

  /**
   * 実行中のrepair処理を中断してから、repair処理を開始する
   */
  private void repair() {
    // Any running repair is stopped first, so only one repair thread exists, and m_repairRequired
    // is reset before the new run.
    abortRepair();
    m_repairRequired = false;
    repairAll();
  }
  
  /**
   * 非同期で新規スレッドを走らせるため、単発呼び出しであることを保証する
   */
  private void repairAll() {
    m_repairSuccess = false;
    // A new zero-permit semaphore makes waitRepairFinish block until the thread, or the no-work
    // branch below, releases it.
    m_repairSem = new Semaphore(0);
    byte[] rbuf = new byte[getSectorSize()];
    boolean mayNeedRepair = true;
    ScsiFsStatus status = readSector(0L, 1, rbuf);
    final boolean bootRead = status.isSuccess(); // 読めなかったブートセクターは書き戻さない
    if (status.isSuccess()) {
      // Bit 0x80 of boot-sector byte 0x41 is the check-done marker this class writes after a
      // successful repair. When it is set, the run is skipped unless forced.
      if ((rbuf[0x41] & 0x80) != 0) // check done
        mayNeedRepair = false;
    }
    m_repairState = repairStateNotRun;
    if (mayNeedRepair || m_repairForce) {
      m_repairState = repairStateInProgress;
      new Thread(new Runnable() {
        public void run() {
          Log("start DIRENT check");
          m_repairFolders = 0;
          m_repairDepth = 0;
          long starttime = System.currentTimeMillis();
          if (!m_repairAbort) {
            ScsiFsStatus status = new ScsiFsStatus(0);
            // In check-only mode a finished check is not repeated, unless that check found
            // something needing repair.
            if (!m_alreadyChecked || m_checkedRequired) {
              status = m_dirRoot.repairAll();
            }
            if (status.isSuccess()) {
              // A check-only run only records its outcome. Otherwise the marker is set in the boot
              // sector read above and written back, and success is reported only if that write
              // succeeds.
              if (m_repairCheckOnly) {
                m_alreadyChecked = true;
                m_checkedRequired = m_repairRequired; // あくまで報告のみ
              } else if (bootRead) {
                Log("set check done flag");
                rbuf[0x41] |= 0x80; // set check done flag
                status = writeSector(0L, 1, rbuf);
                if (status.isSuccess()) {
                  Log("set check done flag SUCCESS!");
                  FatFs.m_repairSuccess = true; // 問題なし。エラーチェック完走
                } else {
                  Log("set check done flag FAIL!");
                }
              }
            } else {
              Log("status ERROR!!");
            }
          }
          long elapse=System.currentTimeMillis() - starttime; 
          Log("end DIRENT check(checked folders = "+m_repairFolders+", depth = "+m_repairDepth+" ) elapse = "+(elapse/1000)+" secs");
          // The final state is set before the permit is released, so waiters always see it.
          m_repairState = m_repairAbort ? repairStateAborted : repairStateFinished;
          if (m_repairState == repairStateFinished) Log("Normal finished!!");
          else Log("Aborted!!");
          m_repairSem.release();
        }
      }).start();
    } else {
      // A marked volume needs no thread, so success is reported at once.
      m_repairSuccess=true; // 前回走ってエラーなし
      m_repairSem.release();
    }
  }

  /**
   * FAT12/16時の固定ルートディレクトリエントリーの取得をします。
   *
   * @return ルートディレクトリーエントリーのバッファを返します。FAT以外ではnullを返します。
   */

  public byte[] getRootDirectoryEntryBuffer() {
    if (isFAT()) return m_RootDirBuffer;
    else return null;
  }

  /**
   * FAT12/16時の固定ルートディレクトリのエントリー１エントリーの取得をします。
   *
   * @param partNo 対象エントリーを設定します。
   *
   * @return 対象エントリーを{@link VfatDirEnt}で返します。FAT以外ではnullを返します。
   */
  public VfatDirEnt getRootDirectoryEntryBuffer(int partNo) {
    // Each entry is 32 bytes, and partNo is handed to VfatDirEnt to pick one within the buffer.
    if (isFAT()) return new VfatDirEnt(m_RootDirBuffer, partNo);
    else return null;
  }

  /**
   * FAT12/16時の固定ルートディレクトリエントリーの書き出しをします。
   *
   * @return 書き込み結果を返します。
   */
  public ScsiFsStatus writeRootDirectoryEntryBuffer() {
    int ents = m_bpb_RootDirEntries;
    int szSecter = getSectorSize();
    // Rounds the root region up to whole sectors, the same way init sized m_RootDirBuffer.
    int sects = ((ents * 32) + szSecter - 1) / szSecter;
    return writeSector(m_RootDirLBA, sects, getRootDirectoryEntryBuffer());
  }
}
