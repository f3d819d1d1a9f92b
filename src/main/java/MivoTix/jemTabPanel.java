package MivoTix;

import OblaTro.tab;

//##############################################
//###                jemTabPanel
//##############################################

/**
 * A tab strip, header bar or menu bar as the styler builds and caches it: the tab with the pop
 * level that owns it (tabNumber, negative once released) and the panel it belongs to.
 */
public class jemTabPanel extends tab {
	public int tabNumber;
	public int highlightQuadrant;
	public EmuPanel emuPanel;
	public char position = '0';

//################################################
//###
//###             jemTabPanel
//###            Construction
//###
//################################################

	public jemTabPanel (int tabNumber, char displayType, char justification) {
		super (displayType, justification);
		this.tabNumber = tabNumber;
	}

	//################################################
} //^^^^                                          ^^^^
//################################################
