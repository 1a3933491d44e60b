/*
 * Names the two update branches, each deriving an identifier such as branch_main and a localized
 * title.
 */
package ru.ixmevan.launcher.services.download

import ru.ixmevan.launcher.helpers.Constants

enum class ClientBranch {
  MAIN,
  TEST;

  val value = "branch_${name.lowercase()}"
  val title = Constants.I18n.string("updateBranch.${name.lowercase()}")
}
