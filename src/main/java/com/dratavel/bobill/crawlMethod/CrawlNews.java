/*
 * Scrapes a research academy's site with jsoup: lists its institutes from the page at CAS_URL,
 * finds each institute's announcements page, lists notice links page by page and turns a notice
 * page's paragraphs into plain text. getHtml is the single fetch point and turns every failure
 * into a null document, which the other methods check. Constructing CrawlNews runs the discovery
 * synchronously, one fetch for the index plus one per institute.
 */
package com.dratavel.bobill.crawlMethod;

import android.util.Log;

import com.dratavel.bobill.commonUtil.CommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

public class CrawlNews {

    public static String CAS_URL="http://www.cas.cn/zz/";//科学院地址

    /**
     * Static, so shared by every instance; getDepartmentsURL clears and refills both lists,
     * keeping names and addresses index-aligned.
     */
    public static List<String> departmentsUrl=new ArrayList<>();
    public static List<String> departmentsName=new ArrayList<>();
    /**
     * Parallel lists: entry i of tzgg_departments names the institute whose announcements address
     * is entry i of tzgg_url; institutes without a matching link are skipped in both.
     */
    private List<String> tzgg_departments=new ArrayList<>();
    private List<String> tzgg_url=new ArrayList<>();

    /**
     * Any failure is swallowed, leaving the lists with whatever was added before it.
     */
    public CrawlNews(){
        try {
            getDepartmentsURL();
            String main_page_url;
            for(int ii=0;ii<departmentsUrl.size();ii++){
                main_page_url=departmentsUrl.get(ii);
                String main_tzgg=getHrefWithTzgg(main_page_url);
                if(main_tzgg!=null){
                    tzgg_departments.add(departmentsName.get(ii));
                    tzgg_url.add(main_tzgg);
                }
            }
        }catch (Exception e){
        }finally {

        }
    }

    public List<String> getTzgg_departments(){
        return tzgg_departments;
    }

    public List<String> getTzgg_url(){
        return tzgg_url;
    }

    /**
     * Takes links from div twoo_con1 first, then twoo_con2, stripping '*' from names. If the index
     * fetch fails, doc is null and select throws NullPointerException rather than IOException.
     */
    public static List<String> getDepartmentsURL() throws IOException {
        departmentsUrl.clear();
        departmentsName.clear();
        Document doc=CrawlNews.getHtml(CAS_URL);
        Elements departmentsBeijing=doc.select("div#twoo_con1");
        Elements departmentsOutlier=doc.select("div#twoo_con2");
        Elements beijings=departmentsBeijing.select("a[href]");
        Elements outliers=departmentsOutlier.select("a[href]");
        for(Element element:beijings){
            departmentsUrl.add(element.attr("href"));
            departmentsName.add(element.text().replace("*",""));
        }
        for(Element element:outliers){
            departmentsUrl.add(element.attr("href"));
            departmentsName.add(element.text().replace("*",""));
        }
        return departmentsUrl;
    }

    /**
     * Uses a 10 second timeout and returns null on any failure instead of throwing.
     */
    public static Document getHtml(String url) throws IOException {
        Document doc=null;
        try {
            doc = Jsoup.connect(url).timeout(10000).get();
        }catch (Exception e){

        }catch (Throwable t){

        }finally {

        }
        return doc;
    }

    /**
     * Returns the first href ending in /tzgg/ or /gonggaos/, or null. An href without 'http' is
     * appended to departmentUrl as is: address D with href './tzgg/' gives D followed by
     * './tzgg/'.
     */
    public static String getHrefWithTzgg(String departmentUrl) throws IOException {
        Document doc = CrawlNews.getHtml(departmentUrl);
        String tzgg = null;
        String preferred = "a[href~=.*/tzgg/$|.*/gonggaos/$]";
        if (doc != null) {
            Element element = doc.select(preferred).first();
            if (element != null) {
                tzgg = element.attr("href");
                if(!tzgg.contains("http")){
                    tzgg=departmentUrl+tzgg;
                }
            }
        }
        return tzgg;
    }

    /**
     * Walks depth-first, appending each non-empty trimmed text node with non-breaking spaces made
     * plain. A newline precedes a block element or br only if text was written since the last one,
     * so there is no leading newline and no blank line.
     */
    public static String convertNodeToText(Element element){
        final StringBuilder buffer= new StringBuilder();

        NodeTraversor nativeTraversor = new NodeTraversor(new NodeVisitor() {
            boolean isNewline = true;

            @Override
            public void head(Node source, int depth) {
                if (source instanceof TextNode) {
                    TextNode textNode = (TextNode) source;
                    String text = textNode.text().replace('\u00A0', ' ').trim();
                    if (!text.isEmpty()) {
                        buffer.append(text);
                        isNewline = false;
                    }
                } else if (source instanceof Element) {
                    Element element = (Element) source;
                    if (!isNewline && (element.isBlock() || element.tagName().equals("br"))) {
                        buffer.append("\n");
                        isNewline = true;
                    }
                }
            }

            @Override
            public void tail(Node source, int depth) {

            }
        });
        nativeTraversor.traverse(element);
        return buffer.toString();
    }


    /**
     * Returns null if the page fails to load; otherwise keeps anchors with text whose href starts
     * with './' and contains '.html'. The time field is always empty.
     */
    public static List<News> getNotes(String url) throws IOException {
        Document doc = CrawlNews.getHtml(url);
        List<News> note_list=null;
        if(doc!=null) {
            note_list=new ArrayList<>();
            Elements elements = doc.select("a[href][target=_blank],a[href][title]");
            for (Element element : elements) {
                if(element.hasText()) {
                    News news;
                    String href_temp = element.attr("href");
                    if(!href_temp.startsWith("http://")&&
                            href_temp.startsWith("./")&&
                            href_temp.contains(".html")) {
                        String title=element.text();
                        String href=CommonUtil.link2StringWithSimilar(url,href_temp);
                        String time="";
                        news=new News(title,href,time);
                        note_list.add(news);
                    }
                }
            }
        }
        return note_list;
    }

    /**
     * Index 0 is the base page; index 3 gives tzgg followed by index_3.html.
     */
    public static String getPageUrl(String tzgg,int index) {
        if(index>0){
            return tzgg+"index_"+index+".html";
        }else {
            return tzgg;
        }
    }

    /**
     * Relative links resolve against the base address url_tzgg, not the paged one.
     */
    public static List<News> getNotes(String url_tzgg,int index) throws IOException {
        String url_page=getPageUrl(url_tzgg,index);
        Document doc = CrawlNews.getHtml(url_page);
        List<News> note_list=null;
        if(doc!=null) {
            note_list=new ArrayList<>();
            Elements elements = doc.select("a[href][target=_blank],a[href][title]");
            for (Element element : elements) {
                News news;
                if(element.hasText()) {
                    String href_temp = element.attr("href");
                    if(!href_temp.startsWith("http://")&&
                            href_temp.startsWith("./")&&
                            href_temp.contains(".html")) {
                        String title=element.text();
                        String href=CommonUtil.link2StringWithSimilar(url_tzgg,href_temp);

                        String time="";
                        news=new News(title,href,time);
                        note_list.add(news);
                    }
                }
            }
        }
        return note_list;
    }

    /**
     * Probes index_1, index_2 and so on, returning the first index whose fetch fails: if index_3
     * fails first it returns 3, counting the base page. A timeout also ends the count.
     */
    public static int getNotePagesCount(String url_tzgg) throws IOException {
        int pageNum=1;
        while(true){
            String url_page=getPageUrl(url_tzgg,pageNum);
            Document doc = CrawlNews.getHtml(url_page);
            if(doc!=null){
                pageNum++;
            }else {
                break;
            }
        }
        return pageNum;
    }

    /**
     * Returns null when the page fails to load and an empty string when it has no <p> elements.
     */
    public static String getNoteDetails(String newsUrl) throws IOException {
        Log.i("getNoteDetails",newsUrl);
        Document doc1 = CrawlNews.getHtml(newsUrl);
        String tempStr="";
        if(doc1!=null) {

            Elements paragraphs = doc1.select("p");
            for (Element element : paragraphs) {
                tempStr += convertNodeToText(element);
                tempStr += "\n";
            }
        }else {
            tempStr=null;
        }
        return tempStr;
    }
}
