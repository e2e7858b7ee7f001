package com.valbevan.fusionreactor.plugin.ui.extendables;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

/**
 * Contract shared by the page descriptions that a generic page renders: the page's id, title,
 * parent, scripts and the configuration that it reads.
 */
public interface IPage {

  String getPageId();

  String getPageTitle();

  String getPageParentId();

  String[] getJSSources();

  IConfiguration getConfiguration();
}
