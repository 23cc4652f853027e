package gcla.model.spi;

/**
 * Provider for info panel content. General idea is to get text of known markup,
 * and be able to have correspondent markup elements completely configurable
 * from look point.
 * 
 */
public interface InfoPanelContentProvider{
    public interface InfoPanelContent{
        /** 
         * Converts information to HTML formatted text
         */
        String getAsHtml();
        
        /**
         * Provides information about data potentially related to
         * char with index <code>selCharInd</code> in html representation.
         * 
         * @param htm input string to match
         * @param selCharInd index of char to find matching data
         * @return null if no data
         */
        String getTooltipAtChar(String htm, int selCharInd);
    }

    /** 
     * Returns the info panel content
     */
    InfoPanelContent getInfoPanelContent();
}
