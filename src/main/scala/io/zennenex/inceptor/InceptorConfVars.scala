/*
 * Declares a fixed set of engine configuration keys, each paired with a default value, and seeds
 * those defaults into a Hadoop Configuration. It also offers typed getters that read either its
 * own ConfVar keys or HiveConf.ConfVars keys. At startup a caller passes a Configuration to
 * initializeWithDefaults, which writes a default only for keys that have no value yet. Later reads
 * go through getIntVar, getLongVar, getFloatVar, getBoolVar or getVar, which fall back to the
 * ConfVar default when a key is still absent. The ConfVar overloads first check the variable's
 * valClass. The HiveConf.ConfVars overloads just forward to HiveConf, so callers can reach both
 * kinds of key through this one object.
 */
package io.zennenex.inceptor

import io.zennenex.holodesk.configuration.HolodeskConf
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hive.conf.HiveConf

/**
 * A Scala object, so every val below is built once, the first time the object is touched. Defaults
 * that read the environment or system properties (COLUMN_BUILDER_PARTITION_SIZE, STORAGE_LEVEL)
 * are fixed at that moment for the rest of the JVM's life.
 */
object InceptorConfVars {

  /**
   * Each val binds a key string to a default. The literal's Scala type (Boolean, Int, Long or
   * String) decides which typed default accessor and which Configuration setter the rest of this
   * object pairs with it. Changing a literal's type, for example adding an L suffix, therefore
   * means changing the matching setter in initializeWithDefaults and the getter callers use.
   */
  val USE_NGMR = new ConfVar("use.ngmr", true)
  val USE_PALADIN = new ConfVar("use.paladin", false)
  val NGMR_VISUAL_OPT = new ConfVar("ngmr.visual.operator", true)
  val NGMR_VISUAL_OPT_LOCAL = new ConfVar("ngmr.visual.operator.local", false)
  val USE_HYPERDRIVE = new ConfVar("use.hyperdrive", false)
  val STARGATE_DEBUG_LOG = new ConfVar("stargate.debug.log", false)
  val STARGATE_DISPATCHER = new ConfVar("stargate.dispatcher", true)
  val STARGATE_ADVANCED_FILTER_GENERATOR = new ConfVar("stargate.advance.filter.generator", true)
  val STARGATE_DIMENSIONS_ENABLED = new ConfVar("stargate.dimension.enabled", true)
  val GRAPH_SQL_ENABLED = new ConfVar("ngmr.graphsql.enabled", true)
  val NGMR_DAG = new ConfVar("ngmr.dag", false)
  val NGMR_ENABLE_PLSQL_PARALLEL = new ConfVar("ngmr.enable.plsql.parallel", false)
  val NGMR_SUBQUERY_CALCULATE_PARTIAL = new ConfVar("ngmr.subquery.calculate.partial", false)
  val NGMR_SUBQUERY_PARTITION_PRUNE = new ConfVar("ngmr.subquery.partitionprune", true)
  val NGMR_SQL_PRINT_CONSOLE = new ConfVar("ngmr.sql.print.console", true)
  val NGMR_FASTSHUFFLE = new ConfVar("ngmr.fastshuffle", false)
  val BROADCAST_JOIN = new ConfVar("ngmr.broadcast.join", true)
  val BROADCAST_PARALLEL_SMALL_TABLE_COLLECT = new ConfVar("ngmr.broadcast.parallel.smalltable.collect", true)
  /**
   * The L suffix makes this default a Long (100000). It is seeded with setLong and must be read
   * with the Long getter, not getIntVar.
   */
  val BROADCAST_JOIN_SMALLTABLE_SIZE = new ConfVar("ngmr.broadcast.join.smalltable.size", 100000L)
  val NGMR_ITERATOR_FETCHTASK = new ConfVar("ngmr.iterator.fetchTask", true)
  val NGMR_LOCAL_JOB = new ConfVar("ngmr.local.job", true)
  /**
   * The default of 5,000,000 fits in an Int, and initializeWithDefaults seeds it with setInt.
   */
  val NGMR_LOCAL_JOB_MAX_RECORDS = new ConfVar("ngmr.local.job.max.records", 5000000)
  /**
   * A Long default of 30000; the key name marks it as milliseconds, so 30 seconds.
   */
  val NGMR_LOCAL_JOB_RECORD_TIMEOUT_MS = new ConfVar("ngmr.local.job.record.timeout.ms", 30000L)
  val NGMR_LOCAL_JOB_DEBUG = new ConfVar("ngmr.local.job.debug", false)
  val NGMR_LOCAL_JOB_LINEAGE_CHECK = new ConfVar("ngmr.local.job.lineage.check", true)
  val NGMR_SHOW_LOCAL_JOB = new ConfVar("ngmr.show.local.job", false)
  val NGMR_PIPELINE_JOB = new ConfVar("ngmr.pipeline.job", false)
  val NGMR_DISABLE_SELECT_STAR = new ConfVar("ngmr.disable.select.star",true)
  val NGMR_SQL_REWRITER_IMPL = new ConfVar("ngmr.sql.rewriter.impl","")
  val NGMR_SQL_REWRITER_RULE_PATH = new ConfVar("ngmr.sql.rewriter.rule.path","/tmp/rule.conf")
  val NGMR_SQL_REWRITER_COMPLEX_NORMALIZE = new ConfVar("ngmr.sql.rewriter.complex.normalize", true)
  val NGMR_MAPJOIN_AUTOCONVERT = new ConfVar("ngmr.mapjoin.autoconvert", true)
  val NGMR_ORDERBY_PUSHDOWN = new ConfVar("ngmr.orderby.pushdown", true)
  val NGMR_TOPK_LAZYSERDE = new ConfVar("ngmr.topk.lazyserde", false)

  /**
   * Holodesk keys. Most of them are seeded near the top of initializeWithDefaults, before
   * HolodeskConf.loadHoloDeskConfIntoConf runs. So by the time that call runs, those keys are
   * already present in the Configuration.
   */
  val HOLODESK_HOLD_WLOCK = new ConfVar("holodesk.hold.wlock",false)
  val HOLODESK_GLOBAL_META = new ConfVar("holodesk.global.meta",true)
  val HOLODESK_AGGRESSIVE_FILTER = new ConfVar("holodesk.aggressive.filter",true)
  val HOLODESK_FILTER_BLOCK = new ConfVar("holodesk.filter.block",true)
  val HOLODESK_PREDICATE_PUSHDOWN = new ConfVar("holodesk.predicate.pushdown",true)
  val HOLODESK_COLUMN_INDEXALL = new ConfVar("holodesk.index.allcolumns",false)
  val HOLODESK_TREATSINGLECUBEERR = new ConfVar("holodesk.treat.singlecube.error",true)
  val HOLODESK_RECOVERY_MODE = new ConfVar("holodesk.recovery.mode",false)
  val HOLODESK_METRICS = new ConfVar("holodesk.metrics",false)
  val HOLODESK_MAPJOIN_OPTS = new ConfVar("holodesk.mapjoin.opts",true)
  val HOLODESK_CHECKPOINT_ENABLED= new ConfVar("holodesk.checkpoint.enabled",true)
  val HOLODESK_COLUMNBLOCK_CACHED= new ConfVar("holodesk.columnblock.cached",false)
  val HOLODESK_STATISTICS_ENABLED = new ConfVar("holodesk.statistics.enabled",true)
  val HOLODESK_VALIDEPROPERTY = new ConfVar("holodesk.validproperty",true)
  val HOLODESK_REMOTE_FORCEOPEN = new ConfVar("holodesk.remote.forceopen",false)
  val HOLODESK_GI_SORT = new ConfVar("holodesk.globalindex.sort",true)
  val HOLODESK_GLOBALINDEX_ENABLED = new ConfVar("holodesk.globalindex.enabled",true)
  val HOLODESK_CLUSTER_GLOBALINDEX_ENABLED = new ConfVar("holodesk.cluster.globalindex.enabled",true)
  /**
   * 5 * 1024 evaluates to 5120 as an Int, seeded with setInt.
   */
  val HOLODESK_GLOBALINDEX_SPLITSIZE = new ConfVar("holodesk.globalindex.splitsize",5 * 1024)
  val HOLODESK_GLOBALINDEX_COMPACTIONRATIO = new ConfVar("holodesk.globalindex.compactionratio",5)
  val HOLODESK_GLOBAL_INDEX_REBUILD_FORCE_ENABLED = new ConfVar("holodesk.globalindex.rebuild.force.enabled",false)
  val HOLODESK_GLOBALINDEX_LIMITENABLED = new ConfVar("holodesk.globalindex.readlimit.enabled",true)
  /**
   * 1 * 1000 * 1000 evaluates to 1,000,000 as an Int, seeded with setInt.
   */
  val HOLODESK_GLOBALINDEX_LIMIT = new ConfVar("holodesk.globalindex.readlimit.count",1 * 1000 * 1000)
  val HOLODESK_COMPUTE_OPTIMIAZATION = new ConfVar("holodesk.compute.optimization",false)

  val NGMR_OPTIMIZATION_COLUMNAR_STORAGE = new ConfVar("ngmr.columnar.storage", true)
  val NGMR_OPTIMIZATION_RUNTIME_TABLESCAN = new ConfVar("ngmr.optimization.runtime.tablescan", true)

  val NGMR_OPTIMIZATION_MERGE_GROUPBY = new ConfVar("ngmr.optimization.merge.groupby", false)
  val NGMR_OPTIMIZATION_MERGE_JOIN = new ConfVar("ngmr.optimization.merge.join", false)
  val NGMR_OPTIMIZATION_PARTIAL_GROUPBY = new ConfVar("ngmr.optimization.partial.groupby", true)
  val NGMR_OPTIMIZATION_PARTIAL_JOIN = new ConfVar("ngmr.optimization.partial.join", true)
  val NGMR_BUCKET_MERGE = new ConfVar("ngmr.bucket.merge", false)
  val INCEPTOR_VECTJOIN_SKIPCLONE = new ConfVar("inceptor.vectjoin.skipclone", true)
  val NGMR_OPTIMIZATION_PARALLEL_SHUFFLE_JOIN = new ConfVar("ngmr.optimization.parallel.shuffle.join", false)
  val NGMR_OPTIMIZATION_VALUE_FAST_SERDE = new ConfVar("ngmr.optimization.value.fast.serde", true)
  /**
   * 512 * 1024 * 1024 is 536,870,912. That is under Int.MaxValue (2,147,483,647), so the Int
   * arithmetic does not overflow. Doubling the factor to 1024 MiB would still fit, but 4096 MiB
   * would wrap around.
   */
  val NGMR_SAFETY_SIZE_SINGLE_ENTRY = new ConfVar("ngmr.safety.size.single.entry", 512 * 1024 * 1024)

  /**
   * 24 * 1024 * 1024 evaluates to 25,165,824 as an Int.
   */
  val NGMR_PARTIAL_FETCH_SIZE = new ConfVar("ngmr.partial.fetch.size", 24 * 1024 * 1024)
  val NGMR_TRIE_KEY = new ConfVar("ngmr.trie.key", true)

  /**
   * The Int default here is -1, seeded as-is with setInt.
   */
  val NGMR_TRIE_KEYCHUNK_MB = new ConfVar("ngmr.trie.keychunk.mb", -1)

  val NGMR_JOIN_OFFHEAP = new ConfVar("ngmr.join.offheap", true)
  val NGMR_GROUPBY_OFFHEAP = new ConfVar("ngmr.groupby.offheap", true)

  val NGMR_FILESYSTEM_CACHE_DISABLED = new ConfVar("ngmr.filesystem.cache.disabled", true)
  val NGMR_HDFS_FILESYSTEM_CACHE_DISABLED = new ConfVar("ngmr.hdfs.filesystem.cache.disabled", true)

  val HYPERBASE_SMART_SPLIT = new ConfVar("hyperbase.smart.split", false)
  val HYPERBASE_SCAN_INDEX_TEST = new ConfVar("hyperbase.scan.index.test", 0)
  val HYPERBASE_LOCAL_RUN_SCAN = new ConfVar("hyperbase.local.run.scan", true)
  val NGMR_COLUMNARSTORE_REPORTALL = new ConfVar("ngmr.columnar.reportall", false)
  val NGMR_OPTIMIZATION_RUNTIME_COGROUPJOIN =
    new ConfVar("ngmr.optimization.runtime.cogroupjoin", true)

  /**
   * String defaults like this one are read with getVar, which requires valClass to be String, and
   * are seeded with plain conf.set.
   */
  val QUERY_ENGINE = new ConfVar("query.engine", "inceptor")
  val INCEPTOR_TRANSCTION = new ConfVar("transaction.type", "none")

  val EXPLAIN_MODE = new ConfVar("inceptor.explain.mode","inceptor")
  val JOIN_CHECK_NULL = new ConfVar("inceptor.join.checknull", true)
  val COLUMNAR_COMPRESSION = new ConfVar("inceptor.column.compress", true)
  val CHECK_TABLENAME_FLAG = new ConfVar("inceptor.cache.flag.checkTableName", true)
  val COLUMN_BUILDER_PARTITION_SIZE =
    // The default is chosen when the object initializes. It is 1 when the MASTER environment
    // variable is unset (System.getenv returns null) and -1 when it is set to anything. Processes
    // with different environments can therefore seed different values.
    new ConfVar("inceptor.column.partitionSize.mb", if (System.getenv("MASTER") == null) 1 else -1)
  /**
   * The default depends on the JVM system property spark.ramfs.dir at object initialization. It is
   * "MEMORY_AND_DISK" when the property is absent and "RAM_AND_DISK" when it is present. This key
   * is not seeded by initializeWithDefaults, so readers get the value through getVar's fallback.
   */
  val STORAGE_LEVEL = new ConfVar("inceptor.cache.storageLevel",
    if (System.getProperty("spark.ramfs.dir") == null) "MEMORY_AND_DISK"
    else "RAM_AND_DISK")
  val CACHE_POLICY = new ConfVar("inceptor.cache.policy",
    "inceptor.memstore2.CacheAllPolicy")
  /**
   * The default is the String "10", not a number. Whatever reads it must parse it.
   */
  val MAX_PARTITION_CACHE_SIZE = new ConfVar("inceptor.cache.policy.maxSize", "10")
  val BATCH_JOIN_SIZE = new ConfVar("ngmr.join.batchsize", 256)
  val STRICT_NULL_CHECK = new ConfVar("ngmr.join.strict", true)
  val JOIN_OMIT_MISMATCH = new ConfVar("ngmr.join.omitmismatch", true)
  val PROFILE_MODE = new ConfVar("ngmr.profiling", false)
  val MEM_TABLE_BATCH = new ConfVar("ngmr.o4.mem", false)
  val ORC_TABLE_BATCH = new ConfVar("ngmr.o4.orc", false)
  val INCEPTOR_MAP_JOIN_FILTER = new ConfVar("inceptor.mapjoin.filter", false)

  val PARTITION_AUTO_MERGE = new ConfVar("ngmr.partition.automerge", false)
  val PARTITION_AUTO_MERGE_SIZE = new ConfVar("ngmr.partition.mergesize", 3)
  val PARTITION_AUTO_MERGE_SIZE_MB = new ConfVar("ngmr.partition.mergesize.mb", 8)

  val SMALLFILE_AUTO_MERGE = new ConfVar("inceptor.smallfile.automerge", false)
  /**
   * 30 * 1024 * 1024L is evaluated in Long because of the trailing L, giving 31,457,280 (30 MiB).
   * It is seeded with setLong.
   */
  val SMALLFILE_MERGE_SIZE = new ConfVar("inceptor.smallfile.mergesize",
    30 * 1024 * 1024L)

  val MAP_PRUNING = new ConfVar("inceptor.mappruning", true)
  val MAP_PRUNING_PRINT_DEBUG = new ConfVar("inceptor.mappruning.debug", false)
  val COMPRESS_QUERY_PLAN = new ConfVar("inceptor.queryPlan.compress", true)

  val ORDERBY_SAMPLE_LIMIT = new ConfVar("inceptor.orderby.sample.limit", 1)
  /**
   * 16 * 1024 * 1024L is 16,777,216 as a Long, seeded with setLong.
   */
  val NGMR_MERGESORT_MAX_BUFFER_SIZE = new ConfVar("ngmr.mergesort.max.buffer.size", 16 * 1024 * 1024L)
  val NGMR_MERGESORT_MAX_OUTPUT_FILESIZE = new ConfVar("ngmr.mergesort.max.output.filesize", 20)
  val NGMR_MERGESORT_COMPRESS_SPILL = new ConfVar("ngmr.mergesort.compress.spill", false)
  val NGMR_MERGESORT_COMPRESS_ARRAY_LEVEL = new ConfVar("ngmr.mergesort.compress.array.level", -1)
  /**
   * 64 * 1024 * 1024L is 67,108,864 as a Long, seeded with setLong.
   */
  val SMALLTABLE_THREAD_WORK_THRESHOLD = new ConfVar("ngmr.smalltable.thread.work", 64 * 1024 * 1024L)
  val HOLODESK_LOCAL_BATCHED_ENABLE = new ConfVar("holodesk.local.batch.enable", false)
  val SMALLTABLE_SIMPLE_MAP = new ConfVar("ngmr.smalltable.mapside.simple", true)
  val SMALLTABLE_USE_BIG_ENDIAN = new ConfVar("ngmr.smalltable.bigendian", true)
  /**
   * A Long default of 1024, seeded with setLong after the HolodeskConf load.
   */
  val SMALLTABLE_CONVENTION_THRESHOLD = new ConfVar("ngmr.smalltable.tradition.threshold", 1024L)

  /**
   * Fills conf with the default of many, but not all, ConfVars declared above. Each step writes a
   * key only when conf.get returns null, meaning the key has no value from resources, earlier code
   * or the user. Any value already present stays untouched, even one that would not parse as the
   * expected type. Because of this rule, calling the method twice has the same effect as calling
   * it once, and explicit settings always win over these defaults. Keys this method never writes
   * (for example NGMR_ENABLE_PLSQL_PARALLEL or STORAGE_LEVEL) stay absent, and readers get their
   * defaults only through the typed getters below.
   */
  def initializeWithDefaults(conf: Configuration): Unit = {
    // The pattern repeated throughout is: test for absence with conf.get, then write with the
    // setter that matches the default's type. setBoolean, setInt and setLong store the textual
    // form that Configuration's getBoolean, getInt and getLong parse back.
    if (conf.get(USE_NGMR.varname) == null) {
      conf.setBoolean(USE_NGMR.varname, USE_NGMR.defaultBoolVal)
    }
    if (conf.get(USE_PALADIN.varname) == null) {
      conf.setBoolean(USE_PALADIN.varname, USE_PALADIN.defaultBoolVal)
    }
    if (conf.get(NGMR_VISUAL_OPT.varname) == null) {
      conf.setBoolean(NGMR_VISUAL_OPT.varname, NGMR_VISUAL_OPT.defaultBoolVal)
    }
    if (conf.get(NGMR_VISUAL_OPT_LOCAL.varname) == null) {
      conf.setBoolean(NGMR_VISUAL_OPT_LOCAL.varname, NGMR_VISUAL_OPT_LOCAL.defaultBoolVal)
    }
    if (conf.get(USE_HYPERDRIVE.varname) == null) {
      conf.setBoolean(USE_HYPERDRIVE.varname, USE_HYPERDRIVE.defaultBoolVal)
    }
    if (conf.get(STARGATE_DEBUG_LOG.varname) == null) {
      conf.setBoolean(STARGATE_DEBUG_LOG.varname, STARGATE_DEBUG_LOG.defaultBoolVal)
    }
    if (conf.get(STARGATE_DISPATCHER.varname) == null) {
      conf.setBoolean(STARGATE_DISPATCHER.varname, STARGATE_DISPATCHER.defaultBoolVal)
    }
    if (conf.get(STARGATE_ADVANCED_FILTER_GENERATOR.varname) == null) {
      conf.setBoolean(STARGATE_ADVANCED_FILTER_GENERATOR.varname, STARGATE_ADVANCED_FILTER_GENERATOR.defaultBoolVal)
    }
    if (conf.get(STARGATE_DIMENSIONS_ENABLED.varname) == null) {
      conf.setBoolean(STARGATE_DIMENSIONS_ENABLED.varname, STARGATE_DIMENSIONS_ENABLED.defaultBoolVal)
    }
    if (conf.get(GRAPH_SQL_ENABLED.varname) == null) {
      conf.setBoolean(GRAPH_SQL_ENABLED.varname, GRAPH_SQL_ENABLED.defaultBoolVal)
    }
    if (conf.get(NGMR_DAG.varname) == null) {
      conf.setBoolean(NGMR_DAG.varname, NGMR_DAG.defaultBoolVal)
    }
    // This block and those following seed Holodesk keys ahead of the HolodeskConf load further
    // down, so they are already set when that load runs.
    if(conf.get(HOLODESK_HOLD_WLOCK.varname) == null){
      conf.setBoolean(HOLODESK_HOLD_WLOCK.varname,HOLODESK_HOLD_WLOCK.defaultBoolVal)
    }
    if(conf.get(HOLODESK_RECOVERY_MODE.varname) == null){
      conf.setBoolean(HOLODESK_RECOVERY_MODE.varname,HOLODESK_RECOVERY_MODE.defaultBoolVal)
    }
    if(conf.get(HOLODESK_AGGRESSIVE_FILTER.varname) == null) {
      conf.setBoolean(HOLODESK_AGGRESSIVE_FILTER.varname, HOLODESK_AGGRESSIVE_FILTER.defaultBoolVal)
    }
    if (conf.get(NGMR_SUBQUERY_CALCULATE_PARTIAL.varname) == null) {
      conf.setBoolean(NGMR_SUBQUERY_CALCULATE_PARTIAL.varname, NGMR_SUBQUERY_CALCULATE_PARTIAL.defaultBoolVal)
    }
    if (conf.get(NGMR_SUBQUERY_PARTITION_PRUNE.varname) == null) {
      conf.setBoolean(NGMR_SUBQUERY_PARTITION_PRUNE.varname, NGMR_SUBQUERY_PARTITION_PRUNE.defaultBoolVal)
    }
    if(conf.get(HOLODESK_MAPJOIN_OPTS.varname) == null){
      conf.setBoolean(HOLODESK_MAPJOIN_OPTS.varname,HOLODESK_MAPJOIN_OPTS.defaultBoolVal)
    }
    if(conf.get(HOLODESK_CHECKPOINT_ENABLED.varname) == null){
      conf.setBoolean(HOLODESK_CHECKPOINT_ENABLED.varname,HOLODESK_CHECKPOINT_ENABLED.defaultBoolVal)
    }
    if(conf.get(HOLODESK_STATISTICS_ENABLED.varname) == null){
      conf.setBoolean(HOLODESK_STATISTICS_ENABLED.varname,HOLODESK_STATISTICS_ENABLED.defaultBoolVal)
    }
    if(conf.get(HOLODESK_PREDICATE_PUSHDOWN.varname) == null){
      conf.setBoolean(HOLODESK_PREDICATE_PUSHDOWN.varname,HOLODESK_PREDICATE_PUSHDOWN.defaultBoolVal)
    }
    if(conf.get(HOLODESK_COLUMN_INDEXALL.varname) == null){
      conf.setBoolean(HOLODESK_COLUMN_INDEXALL.varname,HOLODESK_COLUMN_INDEXALL.defaultBoolVal)
    }
    if(conf.get(HOLODESK_TREATSINGLECUBEERR.varname) == null){
      conf.setBoolean(HOLODESK_TREATSINGLECUBEERR.varname,HOLODESK_TREATSINGLECUBEERR.defaultBoolVal)
    }
    if(conf.get(HOLODESK_METRICS.varname) == null){
      conf.setBoolean(HOLODESK_METRICS.varname,HOLODESK_METRICS.defaultBoolVal)
    }
    if(conf.get(HOLODESK_COLUMNBLOCK_CACHED.varname) == null){
      conf.setBoolean(HOLODESK_COLUMNBLOCK_CACHED.varname, HOLODESK_COLUMNBLOCK_CACHED.defaultBoolVal)
    }
    if(conf.get(HOLODESK_FILTER_BLOCK.varname) == null){
      conf.setBoolean(HOLODESK_FILTER_BLOCK.varname, HOLODESK_FILTER_BLOCK.defaultBoolVal)
    }
    if(conf.get(HOLODESK_VALIDEPROPERTY.varname) == null){
      conf.setBoolean(HOLODESK_VALIDEPROPERTY.varname, HOLODESK_VALIDEPROPERTY.defaultBoolVal)
    }
    if(conf.get(HOLODESK_REMOTE_FORCEOPEN.varname) == null){
      conf.setBoolean(HOLODESK_REMOTE_FORCEOPEN.varname, HOLODESK_REMOTE_FORCEOPEN.defaultBoolVal)
    }
    if(conf.get(HOLODESK_GI_SORT.varname) == null){
      conf.setBoolean(HOLODESK_GI_SORT.varname, HOLODESK_GI_SORT.defaultBoolVal)
    }
    if(conf.get(HOLODESK_GLOBALINDEX_ENABLED.varname) == null){
      conf.setBoolean(HOLODESK_GLOBALINDEX_ENABLED.varname, HOLODESK_GLOBALINDEX_ENABLED.defaultBoolVal)
    }
    if(conf.get(HOLODESK_CLUSTER_GLOBALINDEX_ENABLED.varname) == null){
      conf.setBoolean(HOLODESK_CLUSTER_GLOBALINDEX_ENABLED.varname, HOLODESK_CLUSTER_GLOBALINDEX_ENABLED.defaultBoolVal)
    }
    // Seeds the split size with its Int default of 5120 through setInt.
    if(conf.get(HOLODESK_GLOBALINDEX_SPLITSIZE.varname) == null){
      conf.setInt(HOLODESK_GLOBALINDEX_SPLITSIZE.varname, HOLODESK_GLOBALINDEX_SPLITSIZE.defaultIntVal)
    }
    if(conf.get(HOLODESK_GLOBALINDEX_COMPACTIONRATIO.varname) == null){
      conf.setInt(HOLODESK_GLOBALINDEX_COMPACTIONRATIO.varname, HOLODESK_GLOBALINDEX_COMPACTIONRATIO.defaultIntVal)
    }
    if(conf.get(HOLODESK_GLOBALINDEX_LIMITENABLED.varname) == null){
      conf.setBoolean(HOLODESK_GLOBALINDEX_LIMITENABLED.varname, HOLODESK_GLOBALINDEX_LIMITENABLED.defaultBoolVal)
    }
    // Seeds the read limit with its Int default of 1,000,000.
    if(conf.get(HOLODESK_GLOBALINDEX_LIMIT.varname) == null){
      conf.setInt(HOLODESK_GLOBALINDEX_LIMIT.varname, HOLODESK_GLOBALINDEX_LIMIT.defaultIntVal)
    }
    if(conf.get(HOLODESK_GLOBAL_INDEX_REBUILD_FORCE_ENABLED.varname) == null){
      conf.setBoolean(HOLODESK_GLOBAL_INDEX_REBUILD_FORCE_ENABLED.varname, HOLODESK_GLOBAL_INDEX_REBUILD_FORCE_ENABLED.defaultBoolVal)
    }
    if(conf.get(HOLODESK_COMPUTE_OPTIMIAZATION.varname) == null){
      conf.setBoolean(HOLODESK_COMPUTE_OPTIMIAZATION.varname, HOLODESK_COMPUTE_OPTIMIAZATION.defaultBoolVal)
    }
    if(conf.get(NGMR_SQL_PRINT_CONSOLE.varname) == null){
      conf.setBoolean(NGMR_SQL_PRINT_CONSOLE.varname,NGMR_SQL_PRINT_CONSOLE.defaultBoolVal)
    }
    if (conf.get(NGMR_ITERATOR_FETCHTASK.varname) == null) {
      conf.setBoolean(NGMR_ITERATOR_FETCHTASK.varname, NGMR_ITERATOR_FETCHTASK.defaultBoolVal)
    }
    if (conf.get(NGMR_FASTSHUFFLE.varname) == null) {
      conf.setBoolean(NGMR_FASTSHUFFLE.varname, NGMR_FASTSHUFFLE.defaultBoolVal)
    }
    if (conf.get(BROADCAST_JOIN.varname) == null) {
      conf.setBoolean(BROADCAST_JOIN.varname, BROADCAST_JOIN.defaultBoolVal)
    }
    if (conf.get(BROADCAST_PARALLEL_SMALL_TABLE_COLLECT.varname) == null) {
      conf.setBoolean(BROADCAST_PARALLEL_SMALL_TABLE_COLLECT.varname, BROADCAST_PARALLEL_SMALL_TABLE_COLLECT.defaultBoolVal)
    }
    // Uses setLong because BROADCAST_JOIN_SMALLTABLE_SIZE has a Long default (100000L).
    if (conf.get(BROADCAST_JOIN_SMALLTABLE_SIZE.varname) == null) {
      conf.setLong(BROADCAST_JOIN_SMALLTABLE_SIZE.varname, BROADCAST_JOIN_SMALLTABLE_SIZE.defaultLongVal)
    }
    if (conf.get(NGMR_PIPELINE_JOB.varname) == null) {
      conf.setBoolean(NGMR_PIPELINE_JOB.varname, NGMR_PIPELINE_JOB.defaultBoolVal)
    }
    if (conf.get(NGMR_LOCAL_JOB.varname) == null) {
      conf.setBoolean(NGMR_LOCAL_JOB.varname, NGMR_LOCAL_JOB.defaultBoolVal)
    }
    if (conf.get(NGMR_LOCAL_JOB_MAX_RECORDS.varname) == null) {
      conf.setInt(NGMR_LOCAL_JOB_MAX_RECORDS.varname, NGMR_LOCAL_JOB_MAX_RECORDS.defaultIntVal)
    }
    // A Long key, so it uses setLong with defaultLongVal. With the default this stores 30000.
    if (conf.get(NGMR_LOCAL_JOB_RECORD_TIMEOUT_MS.varname) == null) {
      conf.setLong(NGMR_LOCAL_JOB_RECORD_TIMEOUT_MS.varname,
        NGMR_LOCAL_JOB_RECORD_TIMEOUT_MS.defaultLongVal)
    }
    if (conf.get(NGMR_LOCAL_JOB_DEBUG.varname) == null) {
      conf.setBoolean(NGMR_LOCAL_JOB_DEBUG.varname, NGMR_LOCAL_JOB_DEBUG.defaultBoolVal)
    }
    if (conf.get(NGMR_LOCAL_JOB_LINEAGE_CHECK.varname) == null) {
      conf.setBoolean(NGMR_LOCAL_JOB_LINEAGE_CHECK.varname,
        NGMR_LOCAL_JOB_LINEAGE_CHECK.defaultBoolVal)
    }
    if (conf.get(NGMR_SHOW_LOCAL_JOB.varname) == null) {
      conf.setBoolean(NGMR_SHOW_LOCAL_JOB.varname, NGMR_SHOW_LOCAL_JOB.defaultBoolVal)
    }
    if (conf.get(NGMR_DISABLE_SELECT_STAR.varname) == null) {
      conf.setBoolean(NGMR_DISABLE_SELECT_STAR.varname, NGMR_DISABLE_SELECT_STAR.defaultBoolVal)
    }

    // From here on some keys are written with plain conf.set and defaultVal instead of a typed
    // setter. The stored text is whatever defaultVal yields for that ConfVar, and the typed
    // getters parse it later.
    if (conf.get(NGMR_OPTIMIZATION_COLUMNAR_STORAGE.varname) == null) {
      conf.setBoolean(NGMR_OPTIMIZATION_COLUMNAR_STORAGE.varname,
        NGMR_OPTIMIZATION_COLUMNAR_STORAGE.defaultBoolVal)
    }
    if (conf.get(NGMR_JOIN_OFFHEAP.varname) == null) {
      // A Boolean-default key written through conf.set with defaultVal rather than setBoolean.
      // Reads still go through getBoolVar, whose parsing decides what the stored text means.
      conf.set(NGMR_JOIN_OFFHEAP.varname, NGMR_JOIN_OFFHEAP.defaultVal)
    }
    if (conf.get(NGMR_GROUPBY_OFFHEAP.varname) == null) {
      conf.set(NGMR_GROUPBY_OFFHEAP.varname, NGMR_GROUPBY_OFFHEAP.defaultVal)
    }
    if (conf.get(NGMR_TRIE_KEY.varname) == null) {
      conf.setBoolean(NGMR_TRIE_KEY.varname, NGMR_TRIE_KEY.defaultBoolVal)
    }
    if (conf.get(BATCH_JOIN_SIZE.varname) == null) {
      // An Int-default key (256) seeded through conf.set with defaultVal. Reading it through
      // getIntVar relies on that text parsing as an Int.
      conf.set(BATCH_JOIN_SIZE.varname, BATCH_JOIN_SIZE.defaultVal)
    }
    if (conf.get(PROFILE_MODE.varname) == null) {
      conf.set(PROFILE_MODE.varname, PROFILE_MODE.defaultVal)
    }
    if (conf.get(NGMR_TRIE_KEYCHUNK_MB.varname) == null) {
      // Seeds -1 through setInt. The value is stored even though it is negative, and no range
      // check happens here.
      conf.setInt(NGMR_TRIE_KEYCHUNK_MB.varname, NGMR_TRIE_KEYCHUNK_MB.defaultIntVal)
    }
    // The three partition auto-merge keys are seeded with conf.set and their defaultVal text.
    // Their literal defaults are false, 3 and 8.
    if (conf.get(PARTITION_AUTO_MERGE.varname) == null) {
      conf.set(PARTITION_AUTO_MERGE.varname, PARTITION_AUTO_MERGE.defaultVal)
    }
    if (conf.get(PARTITION_AUTO_MERGE_SIZE.varname) == null) {
      conf.set(PARTITION_AUTO_MERGE_SIZE.varname, PARTITION_AUTO_MERGE_SIZE.defaultVal)
    }
    if (conf.get(PARTITION_AUTO_MERGE_SIZE_MB.varname) == null) {
      conf.set(PARTITION_AUTO_MERGE_SIZE_MB.varname, PARTITION_AUTO_MERGE_SIZE_MB.defaultVal)
    }

    if (conf.get(NGMR_SQL_REWRITER_IMPL.varname) == null) {
      conf.set(NGMR_SQL_REWRITER_IMPL.varname, NGMR_SQL_REWRITER_IMPL.defaultVal)
    }
    if (conf.get(NGMR_OPTIMIZATION_VALUE_FAST_SERDE.varname) == null) {
      conf.set(NGMR_OPTIMIZATION_VALUE_FAST_SERDE.varname, NGMR_OPTIMIZATION_VALUE_FAST_SERDE.defaultVal)
    }
    if (conf.get(NGMR_OPTIMIZATION_RUNTIME_TABLESCAN.varname) == null) {
      conf.setBoolean(NGMR_OPTIMIZATION_RUNTIME_TABLESCAN.varname,
        NGMR_OPTIMIZATION_RUNTIME_TABLESCAN.defaultBoolVal)
    }
    if (conf.get(NGMR_OPTIMIZATION_RUNTIME_COGROUPJOIN.varname) == null) {
      conf.setBoolean(NGMR_OPTIMIZATION_RUNTIME_COGROUPJOIN.varname,
        NGMR_OPTIMIZATION_RUNTIME_COGROUPJOIN.defaultBoolVal)
    }
    if (conf.get(NGMR_OPTIMIZATION_MERGE_GROUPBY.varname) == null) {
      conf.setBoolean(NGMR_OPTIMIZATION_MERGE_GROUPBY.varname,
        NGMR_OPTIMIZATION_MERGE_GROUPBY.defaultBoolVal)
    }
    if (conf.get(NGMR_OPTIMIZATION_PARTIAL_JOIN.varname) == null) {
      conf.setBoolean(NGMR_OPTIMIZATION_PARTIAL_JOIN.varname,
        NGMR_OPTIMIZATION_PARTIAL_JOIN.defaultBoolVal)
    }
    if (conf.get(NGMR_OPTIMIZATION_PARTIAL_GROUPBY.varname) == null) {
      conf.setBoolean(NGMR_OPTIMIZATION_PARTIAL_GROUPBY.varname,
        NGMR_OPTIMIZATION_PARTIAL_GROUPBY.defaultBoolVal)
    }
    if (conf.get(NGMR_OPTIMIZATION_PARALLEL_SHUFFLE_JOIN.varname) == null) {
      conf.setBoolean(NGMR_OPTIMIZATION_PARALLEL_SHUFFLE_JOIN.varname,
        NGMR_OPTIMIZATION_PARALLEL_SHUFFLE_JOIN.defaultBoolVal)
    }
    if (conf.get(NGMR_OPTIMIZATION_MERGE_JOIN.varname) == null) {
      conf.setBoolean(NGMR_OPTIMIZATION_MERGE_JOIN.varname,
        NGMR_OPTIMIZATION_MERGE_JOIN.defaultBoolVal)
    }
    if (conf.get(INCEPTOR_VECTJOIN_SKIPCLONE.varname) == null) {
      conf.setBoolean(INCEPTOR_VECTJOIN_SKIPCLONE.varname,
        INCEPTOR_VECTJOIN_SKIPCLONE.defaultBoolVal)
    }
    // Stores 536,870,912 through setInt. A user-supplied value above Int.MaxValue would make a
    // later getInt fail to parse, but this default fits.
    if (conf.get(NGMR_SAFETY_SIZE_SINGLE_ENTRY.varname) == null) {
      conf.setInt(NGMR_SAFETY_SIZE_SINGLE_ENTRY.varname, NGMR_SAFETY_SIZE_SINGLE_ENTRY.defaultIntVal)
    }
    // Stores 25,165,824 through setInt.
    if (conf.get(NGMR_PARTIAL_FETCH_SIZE.varname) == null) {
      conf.setInt(NGMR_PARTIAL_FETCH_SIZE.varname, NGMR_PARTIAL_FETCH_SIZE.defaultIntVal)
    }
    if (conf.get(NGMR_FILESYSTEM_CACHE_DISABLED.varname) == null) {
      conf.setBoolean(NGMR_FILESYSTEM_CACHE_DISABLED.varname,
        NGMR_FILESYSTEM_CACHE_DISABLED.defaultBoolVal)
    }
    if (conf.get(NGMR_HDFS_FILESYSTEM_CACHE_DISABLED.varname) == null) {
      conf.setBoolean(NGMR_HDFS_FILESYSTEM_CACHE_DISABLED.varname,
        NGMR_HDFS_FILESYSTEM_CACHE_DISABLED.defaultBoolVal)
    }
    if (conf.get(NGMR_COLUMNARSTORE_REPORTALL.varname) == null){
      conf.setBoolean(NGMR_COLUMNARSTORE_REPORTALL.varname,
        NGMR_COLUMNARSTORE_REPORTALL.defaultBoolVal)
    }

    // The only String-default key seeded in this region. It is written through conf.set with
    // QUERY_ENGINE's default "inceptor".
    if (conf.get(QUERY_ENGINE.varname) == null) {
      conf.set(QUERY_ENGINE.varname, QUERY_ENGINE.defaultVal)
    }
    if (conf.get(NGMR_MAPJOIN_AUTOCONVERT.varname) == null) {
      conf.setBoolean(NGMR_MAPJOIN_AUTOCONVERT.varname,
        NGMR_MAPJOIN_AUTOCONVERT.defaultBoolVal)
    }
    if (conf.get(NGMR_ORDERBY_PUSHDOWN.varname) == null) {
      conf.setBoolean(NGMR_ORDERBY_PUSHDOWN.varname, NGMR_ORDERBY_PUSHDOWN.defaultBoolVal)
    }
    if (conf.get(NGMR_TOPK_LAZYSERDE.varname) == null) {
      conf.setBoolean(NGMR_TOPK_LAZYSERDE.varname, NGMR_TOPK_LAZYSERDE.defaultBoolVal)
    }

    if (conf.get(HYPERBASE_SMART_SPLIT.varname) == null) {
      conf.setBoolean(HYPERBASE_SMART_SPLIT.varname, HYPERBASE_SMART_SPLIT.defaultBoolVal)
    }
    if (conf.get(HYPERBASE_SCAN_INDEX_TEST.varname) == null) {
      // Seeds the Int default 0 through setInt.
      conf.setInt(HYPERBASE_SCAN_INDEX_TEST.varname, HYPERBASE_SCAN_INDEX_TEST.defaultIntVal)
    }

    if (conf.get(HYPERBASE_LOCAL_RUN_SCAN.varname) == null) {
      conf.setBoolean(HYPERBASE_LOCAL_RUN_SCAN.varname, HYPERBASE_LOCAL_RUN_SCAN.defaultBoolVal)
    }
    if (conf.get(EXPLAIN_MODE.varname) == null) {
      conf.set(EXPLAIN_MODE.varname,EXPLAIN_MODE.defaultVal)
    }
    // Seeds whatever default was fixed when the object initialized: 1 without a MASTER environment
    // variable, -1 with one.
    if (conf.get(COLUMN_BUILDER_PARTITION_SIZE.varname) == null) {
      conf.setInt(COLUMN_BUILDER_PARTITION_SIZE.varname, COLUMN_BUILDER_PARTITION_SIZE.defaultIntVal)
    }
    if (conf.get(COLUMNAR_COMPRESSION.varname) == null) {
      conf.setBoolean(COLUMNAR_COMPRESSION.varname, COLUMNAR_COMPRESSION.defaultBoolVal)
    }
    if (conf.get(CHECK_TABLENAME_FLAG.varname) == null) {
      conf.setBoolean(CHECK_TABLENAME_FLAG.varname, CHECK_TABLENAME_FLAG.defaultBoolVal)
    }
    if (conf.get(COMPRESS_QUERY_PLAN.varname) == null) {
      conf.setBoolean(COMPRESS_QUERY_PLAN.varname, COMPRESS_QUERY_PLAN.defaultBoolVal)
    }
    if (conf.get(MAP_PRUNING.varname) == null) {
      conf.setBoolean(MAP_PRUNING.varname, MAP_PRUNING.defaultBoolVal)
    }
    if (conf.get(MAP_PRUNING_PRINT_DEBUG.varname) == null) {
      conf.setBoolean(MAP_PRUNING_PRINT_DEBUG.varname, MAP_PRUNING_PRINT_DEBUG.defaultBoolVal)
    }
    if (conf.get(ORDERBY_SAMPLE_LIMIT.varname) == null) {
      // Writes the literal 1 rather than ORDERBY_SAMPLE_LIMIT.defaultIntVal. The ConfVar default
      // is also 1, but the seeded value follows this literal, so the two must be kept equal by
      // hand.
      conf.setInt(ORDERBY_SAMPLE_LIMIT.varname, 1)
    }
    if(conf.get(NGMR_MERGESORT_MAX_BUFFER_SIZE.varname)==null){
      // Seeds 16,777,216 through setLong to match the Long default.
      conf.setLong(NGMR_MERGESORT_MAX_BUFFER_SIZE.varname,
        NGMR_MERGESORT_MAX_BUFFER_SIZE.defaultLongVal)
    }
    if(conf.get(NGMR_MERGESORT_MAX_OUTPUT_FILESIZE.varname)==null){
      conf.setInt(NGMR_MERGESORT_MAX_OUTPUT_FILESIZE.varname,
        NGMR_MERGESORT_MAX_OUTPUT_FILESIZE.defaultIntVal)
    }
    if(conf.get(NGMR_MERGESORT_COMPRESS_SPILL.varname)==null){
      conf.setBoolean(NGMR_MERGESORT_COMPRESS_SPILL.varname,
        NGMR_MERGESORT_COMPRESS_SPILL.defaultBoolVal)
    }
    if(conf.get(NGMR_MERGESORT_COMPRESS_ARRAY_LEVEL.varname)==null){
      // Seeds the Int default -1 through setInt.
      conf.setInt(NGMR_MERGESORT_COMPRESS_ARRAY_LEVEL.varname,
        NGMR_MERGESORT_COMPRESS_ARRAY_LEVEL.defaultIntVal)
    }
    if(conf.get(SMALLTABLE_THREAD_WORK_THRESHOLD.varname)==null){
      // Seeds 67,108,864 through setLong.
      conf.setLong(SMALLTABLE_THREAD_WORK_THRESHOLD.varname,
        SMALLTABLE_THREAD_WORK_THRESHOLD.defaultLongVal)
    }
    if(conf.get(HOLODESK_LOCAL_BATCHED_ENABLE.varname)==null){
      conf.setBoolean(HOLODESK_LOCAL_BATCHED_ENABLE.varname,HOLODESK_LOCAL_BATCHED_ENABLE.defaultBoolVal)
    }

    // Runs after every key above has been written, so it sees those keys already present. The keys
    // checked below it are tested for null only after it returns, so any value it leaves for them
    // is kept rather than replaced by the ConfVar default.
    HolodeskConf.loadHoloDeskConfIntoConf(conf)

    // This key and the next two are seeded only after the HolodeskConf load, so they follow the
    // same keep-if-present rule against whatever that call left in conf.
    if(conf.get(SMALLTABLE_SIMPLE_MAP.varname)==null){
      conf.setBoolean(SMALLTABLE_SIMPLE_MAP.varname,SMALLTABLE_SIMPLE_MAP.defaultBoolVal)
    }
    if(conf.get(SMALLTABLE_USE_BIG_ENDIAN.varname)==null){
      conf.setBoolean(SMALLTABLE_USE_BIG_ENDIAN.varname,SMALLTABLE_USE_BIG_ENDIAN.defaultBoolVal)
    }
    if(conf.get(SMALLTABLE_CONVENTION_THRESHOLD.varname)==null){
      conf.setLong(SMALLTABLE_CONVENTION_THRESHOLD.varname,SMALLTABLE_CONVENTION_THRESHOLD.defaultLongVal)
    }

    // config smallfile merge
    if (conf.get(SMALLFILE_AUTO_MERGE.varname) == null) {
      // Seeds the Boolean default false for small-file auto-merge, paired with the Long size
      // threshold below.
      conf.setBoolean(SMALLFILE_AUTO_MERGE.varname, SMALLFILE_AUTO_MERGE.defaultBoolVal)
    }
    if (conf.get(SMALLFILE_MERGE_SIZE.varname) == null) {
      // Stores 31,457,280 (30 MiB) through setLong.
      conf.setLong(SMALLFILE_MERGE_SIZE.varname, SMALLFILE_MERGE_SIZE.defaultLongVal)
    }
    if (conf.get(JOIN_OMIT_MISMATCH.varname) == null) {
      // Seeds the Boolean default true for JOIN_OMIT_MISMATCH.
      conf.setBoolean(JOIN_OMIT_MISMATCH.varname, JOIN_OMIT_MISMATCH.defaultBoolVal)
    }
    if (conf.get(NGMR_BUCKET_MERGE.varname) == null) {
      // This is the last key seeded. Anything added after this point is still covered by the same
      // null check before any write.
      conf.setBoolean(NGMR_BUCKET_MERGE.varname, NGMR_BUCKET_MERGE.defaultBoolVal)
    }
  }

  /**
   * Reads an Int ConfVar. Scala's require throws IllegalArgumentException when the ConfVar's
   * valClass is not Int, which stops an Int read of a key declared with another type. When the key
   * is absent, Configuration.getInt returns defaultIntVal. A present value that does not parse as
   * an Int makes getInt throw NumberFormatException rather than fall back.
   */
  def getIntVar(conf: Configuration, variable: ConfVar): Int = {
    require(variable.valClass == classOf[Int])
    conf.getInt(variable.varname, variable.defaultIntVal)
  }

  /**
   * Same check-then-read flow for Long keys. For example, BROADCAST_JOIN_SMALLTABLE_SIZE with no
   * value set yields 100000.
   */
  def getLongVar(conf: Configuration, variable: ConfVar): Long = {
    require(variable.valClass == classOf[Long])
    conf.getLong(variable.varname, variable.defaultLongVal)
  }

  /**
   * Float counterpart. No ConfVar in this object has a Float default, so this overload is for
   * ConfVars declared elsewhere.
   */
  def getFloatVar(conf: Configuration, variable: ConfVar): Float = {
    require(variable.valClass == classOf[Float])
    conf.getFloat(variable.varname, variable.defaultFloatVal)
  }

  /**
   * Boolean counterpart. Configuration.getBoolean falls back to defaultBoolVal when the key is
   * absent.
   */
  def getBoolVar(conf: Configuration, variable: ConfVar): Boolean = {
    require(variable.valClass == classOf[Boolean])
    conf.getBoolean(variable.varname, variable.defaultBoolVal)
  }

  /**
   * Reads a String ConfVar and returns defaultVal when the key has no value. With STORAGE_LEVEL
   * unseeded, this returns "MEMORY_AND_DISK" or "RAM_AND_DISK", depending on the property seen at
   * object initialization.
   */
  def getVar(conf: Configuration, variable: ConfVar): String = {
    require(variable.valClass == classOf[String])
    conf.get(variable.varname, variable.defaultVal)
  }

  /**
   * The only setter here. It accepts only ConfVars whose valClass is String and writes the given
   * value unconditionally, overwriting any earlier value including a seeded default.
   */
  def setVar(conf: Configuration, variable: ConfVar, value: String): Unit = {
    require(variable.valClass == classOf[String])
    conf.set(variable.varname, value)
  }

  /**
   * The HiveConf.ConfVars overloads do no valClass check of their own. They forward to HiveConf's
   * static methods, which apply HiveConf's own defaults and type rules. Scala picks between these
   * and the ConfVar overloads by the static type of the variable argument.
   */
  def getIntVar(conf: Configuration, variable: HiveConf.ConfVars): Int = {
    HiveConf.getIntVar(conf, variable)
  }

  def getLongVar(conf: Configuration, variable: HiveConf.ConfVars): Long = {
    HiveConf.getLongVar(conf, variable)
  }

  /**
   * Passes an explicit defaultVal to HiveConf, which uses it in place of the variable's built-in
   * default.
   */
  def getLongVar(conf: Configuration, variable: HiveConf.ConfVars, defaultVal: Long): Long = {
    HiveConf.getLongVar(conf, variable, defaultVal)
  }

  def getFloatVar(conf: Configuration, variable: HiveConf.ConfVars): Float = {
    HiveConf.getFloatVar(conf, variable)
  }

  /**
   * Like the Long overload above, this hands the caller's defaultVal to HiveConf.getFloatVar.
   */
  def getFloatVar(conf: Configuration, variable: HiveConf.ConfVars, defaultVal: Float): Float = {
    HiveConf.getFloatVar(conf, variable, defaultVal)
  }

  def getBoolVar(conf: Configuration, variable: HiveConf.ConfVars): Boolean = {
    HiveConf.getBoolVar(conf, variable)
  }

  /**
   * Boolean form with a caller-supplied default, forwarded unchanged to HiveConf.getBoolVar.
   */
  def getBoolVar(conf: Configuration, variable: HiveConf.ConfVars, defaultVal: Boolean): Boolean = {
    HiveConf.getBoolVar(conf, variable, defaultVal)
  }

  /**
   * Returns HiveConf.getVar's result for the variable, using HiveConf's own default handling.
   */
  def getVar(conf: Configuration, variable: HiveConf.ConfVars): String = {
    HiveConf.getVar(conf, variable)
  }

  /**
   * String form with a caller-supplied default, forwarded to HiveConf.getVar.
   */
  def getVar(conf: Configuration, variable: HiveConf.ConfVars, defaultVal: String): String = {
    HiveConf.getVar(conf, variable, defaultVal)
  }

}
