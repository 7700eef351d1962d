/*
 * Models one magazine page: its ids, file names and URLs for small and large images and a PDF, its
 * view size, load state, favorite mark, a list of typed links and an optional nested interstitial
 * page. Pages pass between Android components as Parcelables. writeToParcel writes the fields in a
 * fixed order, and the private Parcel constructor reads them back in exactly that order, recursing
 * for the interstitial. The static writeLinksToParcel and readLinksFromParcel pair encodes each
 * link as a type code, then the fields every link shares, then extra fields for video, SWF, page
 * and article links, so the two methods must change together.
 */
package com.galtero.structure;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.AudioLink;
import com.galtero.structure.links.BRCLink;
import com.galtero.structure.links.EmailLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.structure.links.RegularLink;
import com.galtero.structure.links.SWFLink;
import com.galtero.structure.links.VideoMP4Link;

import java.util.Arrays;
import java.util.List;

public class Page implements Parcelable
{

    /**
     * Load states kept in state; a new page starts as IMAGESTATE_EMPTY.
     */
    public final static byte      IMAGESTATE_EMPTY = 0;
    public final static byte      IMAGESTATE_LOAD  = 1;
    private final static String   LOG_TAG          = "Page";
    private int                   id;
    private int                   sequentialPage;
    private int                   issueId;
    private String                name;
    private String                contentType;
    private int                   number;

    /*
     * here store file names of the files which are downloaded
     */
    private String                largeFileName;
    private String                smallFileName;

    /*
     * here we store url's to the files
     */
    private String                smallUrl;
    private String                largeUrl;
    private String                pdfUrl;

    /**
     * Both view dimensions start at -1 until a size is set.
     */
    private int                   largeViewWidth;
    private int                   largeViewHeight;
    private byte                  state;
    private boolean               isFavorite;
    /**
     * One-shot flag: isRequiredReload clears it, and it is not written to a parcel, so a copy made
     * through CREATOR starts with it false.
     */
    private boolean               requiredReload;

    /**
     * Null rather than empty when there are no links; see setLinks.
     */
    private Link[]                links;
    private Page                  interstitial;

    public Page( int issueId, int id, int sequentialpage, String name )
    {
        this.id = id;
        this.sequentialPage = sequentialpage;
        this.issueId = issueId;
        this.name = name;
        largeFileName = null;
        largeUrl = null;
        smallFileName = null;
        smallUrl = null;
        largeViewHeight = -1;
        largeViewWidth = -1;
        state = IMAGESTATE_EMPTY;
        isFavorite = false;
        links = null;
        interstitial = null;

    }

    public void setRequiredReload( boolean reload )
    {
        requiredReload = reload;
    }

    public boolean isRequiredReload()
    {
        // Reading clears the flag, so after one setRequiredReload(true) the first call returns
        // true and a second call returns false.
        boolean ret = requiredReload;
        requiredReload = false;
        return ret;
    }

    public int getIssueId()
    {
        return issueId;
    }

    public int getId()
    {
        return id;
    }

    public int getSequentialPage()
    {
        return sequentialPage;
    }

    public String getName()
    {
        return name;
    }

    public int getNumber()
    {
        return number;
    }

    public void setNumber( int number )
    {
        this.number = number;
    }

    public String getLargeFileName()
    {
        return largeFileName;
    }

    public void setLargeFileName( String largefilename )
    {
        this.largeFileName = largefilename;
    }

    public String getSmallFileName()
    {
        return smallFileName;
    }

    public void setSmallFileName( String smallfilename )
    {
        this.smallFileName = smallfilename;
    }

    public String getSmallUrl()
    {
        return smallUrl;
    }

    public void setSmallUrl( String smallurl )
    {
        smallUrl = smallurl;
    }

    public String getLargeUrl()
    {
        return largeUrl;
    }

    public void setLargeUrl( String largeurl )
    {
        largeUrl = largeurl;
    }

    public int getLargeViewWidth()
    {
        return largeViewWidth;
    }

    public void setLargeViewWidth( int largeviewwidth )
    {
        largeViewWidth = largeviewwidth;
    }

    public int getLargeViewHeight()
    {
        return largeViewHeight;
    }

    public void setLargeViewHeight( int largeviewheight )
    {
        largeViewHeight = largeviewheight;
    }

    public byte getState()
    {
        return state;
    }

    public void setState( byte state )
    {
        this.state = state;
    }

    @Override
    public String toString()
    {
        return name + " (" + number + ")";
    }

    public boolean isFavorite()
    {
        return isFavorite;
    }

    public void setFavorite( boolean isFavorite )
    {
        this.isFavorite = isFavorite;
    }

    public void setLinks( List<Link> links )
    {
        // An empty list is stored as null, so for null and empty input alike getLinksSize reports
        // 0 and getLinksAsList returns null.
        if( ( links == null ) || ( links.size() == 0 ) )
        {
            this.links = null;
        }
        else
        {
            // Copies the references into a new array, so later adds or removes on the caller's
            // list do not reach this page.
            this.links = new Link[ links.size() ];
            links.toArray( this.links );
        }
    }

    public int getLinksSize()
    {
        return ( ( links == null ) ? 0 : links.length );
    }

    /**
     * Callers must keep i below getLinksSize; with no links set the array is null.
     */
    public Link getLinkAt( int i )
    {
        return links[ i ];
    }

    public List<Link> getLinksAsList()
    {
        List<Link> ret = null;
        if( links != null )
        {
            // Arrays.asList gives a fixed-size list backed by the stored array, so callers cannot
            // add or remove, and setting an element changes this page's links.
            ret = Arrays.asList( links );
        }
        return ret;
    }

    /*
     * Methods are used for parcelable interface
     */

    @Override
    public int describeContents()
    {

        return 0;
    }

    /**
     * Field order here is the parcel layout and must match Page(Parcel) step for step; contentType
     * and requiredReload are not written.
     */
    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeInt( id );
        dest.writeInt( sequentialPage );
        dest.writeInt( issueId );
        dest.writeString( name );
        dest.writeString( largeFileName );
        dest.writeString( smallFileName );
        dest.writeInt( number );
        dest.writeString( smallUrl );
        dest.writeString( largeUrl );
        dest.writeString( pdfUrl );
        dest.writeInt( largeViewWidth );
        dest.writeInt( largeViewHeight );
        dest.writeByte( state );
        // The boolean goes out as int 1 or 0; the reader treats any non-zero value as true.
        dest.writeInt( isFavorite ? 1 : 0 );

        writeLinksToParcel( dest, links );

        // A presence flag comes before the interstitial, which is written by recursion with the
        // same layout, so a chain of interstitials nests inside the parcel.
        dest.writeInt( interstitial != null ? 1 : 0 );
        if( interstitial != null )
            interstitial.writeToParcel( dest, flags );
    }

    /**
     * Reached through CREATOR; it reads fields in the exact order writeToParcel wrote them, since
     * Parcel reads are positional.
     */
    private Page( Parcel in )
    {
        id = in.readInt();
        sequentialPage = in.readInt();
        issueId = in.readInt();
        name = in.readString();
        largeFileName = in.readString();
        smallFileName = in.readString();
        number = in.readInt();
        smallUrl = in.readString();
        largeUrl = in.readString();
        pdfUrl = in.readString();
        largeViewWidth = in.readInt();
        largeViewHeight = in.readInt();
        state = in.readByte();
        isFavorite = in.readInt() != 0;
        links = readLinksFromParcel( in );

        // Mirrors the presence flag: non-zero means a full nested page follows, and it is read by
        // recursion.
        if( in.readInt() != 0 )
        {
            interstitial = new Page( in );
        }
        else
            interstitial = null;

    }

    /**
     * Layout: a count, then for each link its type, issue id and page id, the shared fields in a
     * fixed order, and finally any type-specific fields. A null array writes a count of 0 and
     * nothing else.
     */
    public static void writeLinksToParcel( Parcel dest, Link[] cur_links )
    {
        if( null == cur_links )
        {
            dest.writeInt( 0 );
        }
        else
        {
            int count = cur_links.length;
            dest.writeInt( count );
            for( int i = 0; i < count; i++ )
            {

                Link e = cur_links[ i ];
                int type = e.getType();
                dest.writeInt( type );
                dest.writeInt( e.getIssueId() );
                dest.writeInt( e.getPageId() );
                dest.writeInt( e.getId() );
                dest.writeString( e.getName() );
                dest.writeString( e.getDescription() );
                dest.writeString( e.getUrl() );
                dest.writeString( e.getAdvertiserOmnitureString() );
                dest.writeFloat( e.getX1() );
                dest.writeFloat( e.getY1() );
                dest.writeFloat( e.getX2() );
                dest.writeFloat( e.getY2() );
                dest.writeInt( e.getAlpha() );
                dest.writeInt( e.getColor() );
                dest.writeInt( e.getAdvertiserId() );
                dest.writeInt( e.getRolloverId() );

                // Any other type writes nothing after the shared fields; on the reading side types
                // 1, 3, 5 and 10 likewise read nothing more.
                switch( type )
                {
                case 2: // video mp4
                    VideoMP4Link vp = ( VideoMP4Link )e;
                    dest.writeInt( vp.isAutoPlay() ? 1 : 0 );
                    Log.e( LOG_TAG, " wrriten to links parcel " + ( vp.isAutoPlay() ? 1 : 0 ) );
                    break;

                case 7: // swf
                    SWFLink sp = ( SWFLink )e;
                    dest.writeInt( sp.isKeepOriginalSize() ? 1 : 0 );
                    break;

                case 4: // page
                    PageLink ep = ( PageLink )e;
                    dest.writeInt( ep.getPageNumber() );
                    break;

                case 6: // article
                    ArticleLink ap = ( ArticleLink )e;
                    // A 0 or 1 flag says whether a Content block follows, so the reader can tell
                    // when the article has none.
                    if( ap.getContent() == null )
                    {
                        dest.writeInt( 0 );
                    }
                    else
                    {
                        dest.writeInt( 1 ); // ContentExists
                        Content cn = ap.getContent();
                        dest.writeInt( cn.getId() );
                        dest.writeString( cn.getShareUrl() );
                        dest.writeInt( cn.getPageNumber() );
                        dest.writeString( cn.getTitle() );
                        dest.writeString( cn.getAuthor() );
                        dest.writeString( cn.getNote() );
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns null when the count is 0, so a null or empty array written by writeLinksToParcel
     * comes back as null, the same as setLinks stores.
     */
    public static Link[] readLinksFromParcel( Parcel source )
    {
        Link[] r_links = null;
        int count = source.readInt();

        if( count > 0 )
        {
            r_links = new Link[ count ];
            for( int i = 0; i < count; i++ )
            {
                // Type, issue id and page id come first because the subclass constructors need
                // both ids before the shared setters run.
                int type = source.readInt();
                int issueid = source.readInt();
                int pageId = source.readInt();
                Link e = null;
                VideoMP4Link vp = null;
                SWFLink sp = null;
                PageLink ep = null;
                ArticleLink ap = null;

                // Each case also keeps a typed reference (vp, sp, ep, ap) next to e, so the second
                // switch can set subtype fields without casting.
                switch( type )
                {
                case 1: // regular
                    e = new RegularLink( issueid, pageId );
                    break;

                case 2: // video mp4
                    vp = new VideoMP4Link( issueid, pageId );
                    e = vp;
                    break;

                case 7: // swf
                    sp = new SWFLink( issueid, pageId );
                    e = sp;
                    break;

                case 4: // page
                    ep = new PageLink( issueid, pageId );
                    e = ep;
                    break;

                case 6: // article
                    ap = new ArticleLink( issueid, pageId );
                    e = ap;
                    break;

                case 5: // audio
                    e = new AudioLink( issueid, pageId );
                    break;

                case 10: // brc
                    e = new BRCLink( issueid, pageId );
                    break;

                case 3: // email
                    e = new EmailLink( issueid, pageId );
                    break;
                }

                // Shared fields are read in the same order writeLinksToParcel wrote them.
                e.setId( source.readInt() );
                e.setName( source.readString() );
                e.setDescription( source.readString() );
                e.setUrl( source.readString() );
                e.setAdvertiserOmnitureString( source.readString() );
                e.setX1( source.readFloat() );
                e.setY1( source.readFloat() );
                e.setX2( source.readFloat() );
                e.setY2( source.readFloat() );
                e.setAlpha( source.readInt() );
                e.setColor( source.readInt() );
                e.setAdvertiserId( source.readInt() );
                e.setRolloverId( source.readInt() );

                // Only the case matching the first switch runs, so the typed reference used here
                // is the one assigned above for this type.
                switch( type )
                {
                case 2:
                    vp.setAutoPlay( source.readInt() == 1 );
                    Log.e( LOG_TAG, " read from links parcel " + ( vp.isAutoPlay() ? 1 : 0 ) );
                    break;

                case 7:
                    sp.setKeepOriginalSize( source.readInt() > 0 );
                    break;

                case 4:
                    ep.setPageNumber( source.readInt() );
                    break;

                case 6:
                    // Reads the presence flag, then the Content fields in write order: id, share
                    // URL, page number, title, author, note.
                    if( source.readInt() != 0 )
                    {
                        int id = source.readInt();
                        String shareUrl = source.readString();
                        int pagenum = source.readInt();
                        String title = source.readString();
                        String author = source.readString();
                        String note = source.readString();
                        // The content's page id comes from the link rather than the parcel, and
                        // the constructor takes pagenum after author, not in read order.
                        Content cn = new Content( e.getPageId(), id, shareUrl, title, author, pagenum, note );
                        ap.setContent( cn );
                    }
                    break;
                }
                r_links[ i ] = e;
            }
        }
        return r_links;
    }

    /**
     * Android uses this to rebuild Page objects and arrays; createFromParcel hands off to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>()
                                                         {
                                                             @Override
                                                             public Page createFromParcel( Parcel in )
                                                             {
                                                                 return new Page( in );
                                                             }

                                                             @Override
                                                             public Page[] newArray( int size )
                                                             {
                                                                 return new Page[ size ];
                                                             }

                                                         };

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType( String contentType )
    {
        this.contentType = contentType;
    }

    public String getPdfUrl()
    {
        return pdfUrl;
    }

    public void setPdfUrl( String pdfUrl )
    {
        this.pdfUrl = pdfUrl;
    }

    public Page getInterstitial()
    {
        return interstitial;
    }

    /**
     * The interstitial is kept by reference and is parceled along with this page.
     */
    public void setInterstitial( Page interstitial )
    {
        this.interstitial = interstitial;
    }
}
