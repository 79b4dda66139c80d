package neo.xredsys.content.article;

class WordData
{
	String text;
	String fieldName; //optional field modifier added, such as Category:Sports
}
