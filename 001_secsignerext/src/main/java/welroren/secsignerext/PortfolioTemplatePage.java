package welroren.secsignerext;

public class PortfolioTemplatePage extends PortfolioTemplateBase
{
}
