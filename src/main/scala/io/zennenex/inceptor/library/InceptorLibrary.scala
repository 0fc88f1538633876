/*
 * Command-line entry point for managing libraries. main builds the options and parses the
 * arguments. It then runs exactly one action chosen from a required group (help, info, list,
 * upgrade, install or uninstall) by building the matching action object and calling System.exit(0)
 * when it finishes. The options jdbc, version, dryRun, username and password are modifiers that
 * are passed into those constructors. Exceptions escaping an action are mapped by type to
 * LibraryUtils.printErrorAndExit with a matching message.
 */
package io.zennenex.inceptor.library

import java.sql.SQLException

import org.apache.commons.cli._
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.conf.HiveConf.ConfVars._
import org.apache.hadoop.hive.metastore.HiveMetaException
import org.apache.hadoop.hive.ql.metadata.HiveException

protected object InceptorLibrary {
  def main(args: Array[String]): Unit = {
    // The empty nested InceptorLibrary class serves only as the class argument HiveConf needs.
    val hiveConf: HiveConf = new HiveConf(classOf[InceptorLibrary])

    var line: CommandLine = null
    val parser: CommandLineParser = new GnuParser()
    val cmdLineOptions: Options = new Options()
    var schemaVer: String = null
    var dryRun: Boolean = false
    var force: Boolean = false

    initOptions(cmdLineOptions)

    // Commons CLI reports unknown options, a missing required group member, and two group members
    // at once as ParseException subclasses, all handled here.
    try {
      line = parser.parse(cmdLineOptions, args)
    } catch {
      case e: ParseException =>
        println("Error in parsing options.  Reason: " + e.getLocalizedMessage)
        LibraryUtils.printAndExit(cmdLineOptions)
    }

    // help belongs to the required group, so it satisfies the requirement on its own.
    if (line.hasOption("help")) {
      val formatter: HelpFormatter = new HelpFormatter()
      formatter.printHelp("inceptorLibrary", cmdLineOptions)
      System.exit(0)
    }

    // This must be set before any action object is created, so that every action sees schema
    // verification enabled.
    System.setProperty(METASTORE_SCHEMA_VERIFICATION.varname, "true")

    try {
      if (line.hasOption("dryRun")) {
        dryRun = true
      }
      var jdbcUrl: String = null
      if (line.hasOption("jdbc")) {
        jdbcUrl = line.getOptionValue("jdbc")
      }
      // Only one of these branches can match, because the option group rejects a second action at
      // parse time.
      if (line.hasOption("info")) {
        val installOp: InceptorInstallAction = new InceptorInstallAction(line.getOptionValue("info"), null, false, hiveConf, jdbcUrl, true)
        installOp.showInfo()
        System.exit(0)
      } else if (line.hasOption("list")) {
        val installOp: InceptorInstallAction = new InceptorInstallAction(line.getOptionValue("info"), null, false, hiveConf, jdbcUrl, true)
        installOp.getAndPrintLibraries
        System.exit(0)
      } else if (line.hasOption("upgrade")) {
        val libraryName = line.getOptionValue("upgrade")
        val version: String = if (line.hasOption("version")) line.getOptionValue("version") else null
        val upgradeOp: InceptorUpgradeAction = new InceptorUpgradeAction(libraryName, version, dryRun, hiveConf, jdbcUrl, true)
        // LDAP credentials are applied only when both are given; either one alone is ignored.
        if (line.hasOption("username") && line.hasOption("password")) {
          upgradeOp.setLdapUsername(line.getOptionValue("username"))
          upgradeOp.setLdapPassword(line.getOptionValue("password"))
        }
        upgradeOp.execute()
        System.exit(0)
      } else if (line.hasOption("install")) {
        val libraryName = line.getOptionValue("install")
        val version: String = if (line.hasOption("version")) line.getOptionValue("version") else null
        val installOp: InceptorInstallAction = new InceptorInstallAction(libraryName, version, dryRun, hiveConf, jdbcUrl, true)
        if (line.hasOption("username") && line.hasOption("password")) {
          installOp.setLdapUsername(line.getOptionValue("username"))
          installOp.setLdapPassword(line.getOptionValue("password"))
        }
        // Any failure to create the library table exits with status 1 before execute runs.
        try {
          installOp.createLibraryTableIfNotExists()
        } catch {
          case e: Exception =>
            println("Error! Please check the status of your mysql")
            System.exit(1)
        }

        // The exit status is 0 once execute returns, whatever Boolean it returns.
        installOp.execute()
        System.exit(0)
      } else if (line.hasOption("uninstall")) {
        val libraryName = line.getOptionValue("uninstall")
        val version: String = if (line.hasOption("version")) line.getOptionValue("version") else null
        val uninstallOp: InceptorUninstallAction =
          new InceptorUninstallAction(libraryName, version, dryRun, hiveConf, jdbcUrl, true)
        if (line.hasOption("username") && line.hasOption("password")) {
          uninstallOp.setLdapUsername(line.getOptionValue("username"))
          uninstallOp.setLdapPassword(line.getOptionValue("password"))
        }
        uninstallOp.execute()
        System.exit(0)
      } else {
        println("Error! No valid option supplied")
        LibraryUtils.printAndExit(cmdLineOptions)
      }
    } catch {
      // The cases are tried top to bottom, so the specific Hive and SQL types must stay above
      // Exception, with Throwable last.
      case e: HiveMetaException =>
        LibraryUtils.printErrorAndExit("Hive error in running scripts, cause: ", e)
      case e: SQLException =>
        LibraryUtils.printErrorAndExit("Sql syntax error encountered, cause: ", e)
      case e: HiveException =>
        LibraryUtils.printErrorAndExit("Unexpected hive error encountered, cause: ", e)
      case e: Exception =>
        e.printStackTrace()
        LibraryUtils.printErrorAndExit("Unexpected error in running, cause: ", e)
      case e: Throwable =>
        e.printStackTrace()
        LibraryUtils.printErrorAndExit("Fatal problem encountered, cause: ", e)

    }
    println("libraryTool completeted")
  }

  /**
   * OptionBuilder keeps static state: the withArgName, hasArg and withDescription calls configure
   * the next create, which consumes and resets them. Each trio must therefore directly precede its
   * own create.
   */
  private def initOptions(cmdLineOptions: Options): Unit = {
    val help: Option = new Option("help", "print help message")

    OptionBuilder.withArgName("jdbcUrl")
    OptionBuilder.hasArg
    OptionBuilder.withDescription("jdbc url of inceptor")
    val jdbcOpt: Option = OptionBuilder.create("jdbc")

    OptionBuilder.withArgName("username")
    OptionBuilder.hasArg
    OptionBuilder.withDescription("user name of LDAP")
    val usernameOpt: Option = OptionBuilder.create("username")

    OptionBuilder.withArgName("password")
    OptionBuilder.hasArg
    OptionBuilder.withDescription("password of LDAP")
    val passwordOpt: Option = OptionBuilder.create("password")

    OptionBuilder.withArgName("upgradeToVersion")
    OptionBuilder.hasArg
    OptionBuilder.withDescription("Library upgrade to a version")
    val upgradeOpt: Option = OptionBuilder.create("upgrade")

    OptionBuilder.withArgName("installVersion")
    OptionBuilder.hasArg
    OptionBuilder.withDescription("Library installation to a version")
    val installOpt: Option = OptionBuilder.create("install")

    OptionBuilder.withArgName("uninstallVersion")
    OptionBuilder.hasArg
    OptionBuilder.withDescription("Library installation to a version")
    val uninstallOpt: Option = OptionBuilder.create("uninstall")

    val listOpt: Option = new Option("list", "list libraries which are already installed")

    OptionBuilder.withArgName("libraryName")
    OptionBuilder.hasArg
    OptionBuilder.withDescription("show version of specified library")
    val informationOpt: Option = OptionBuilder.create("info")

    OptionBuilder.withArgName("version")
    OptionBuilder.hasArg
    OptionBuilder.withDescription("specified version for operation")
    val versionOpt: Option = OptionBuilder.create("version")

    // Exactly one group member must appear, which makes the group the action selector.
    val optGroup: OptionGroup = new OptionGroup()
    optGroup.addOption(help).addOption(upgradeOpt).addOption(installOpt)
      .addOption(uninstallOpt).addOption(informationOpt).addOption(listOpt)
    optGroup.setRequired(true)

    // These options sit outside the group, so they can be combined with any action.
    val dryRunOpt = new Option("dryRun", "list SQL scripts (no execute)")
    cmdLineOptions.addOption(versionOpt)
    cmdLineOptions.addOption(dryRunOpt)
    cmdLineOptions.addOptionGroup(optGroup)
    cmdLineOptions.addOption(jdbcOpt)
    cmdLineOptions.addOption(usernameOpt)
    cmdLineOptions.addOption(passwordOpt)
  }

  class InceptorLibrary {}

}
