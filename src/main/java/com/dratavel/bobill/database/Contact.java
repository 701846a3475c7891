/*
 * Plain data holder for one stored user record: a numeric id plus name, code number, scores,
 * courses, current week and current term, all kept as strings. Each field is exposed through a
 * getter and a setter. The six-argument constructor leaves _id at 0, for a record that has no id
 * yet.
 */
package com.dratavel.bobill.database;

public class Contact {

    //private variables
    int _id;
    String _name;
    String _code_number;
    String _scores;
    String _courses;
    String _currentWeek;


    String _currentTerm;
    // Empty constructor
    public Contact(){

    }
    // constructor
    public Contact(int id, String name, String _code_number, String _scores, String _courses, String _currentWeek, String _currentTerm){
        this._id = id;
        this._name = name;
        this._code_number = _code_number;

        this._scores = _scores;
        this._courses = _courses;
        this._currentWeek = _currentWeek;
        this._currentTerm = _currentTerm;
    }

    // constructor
    public Contact(String name, String _code_number, String _scores, String _courses, String _currentWeek,String _currentTerm){
        this._name = name;
        this._code_number = _code_number;

        this._scores = _scores;
        this._courses = _courses;
        this._currentWeek = _currentWeek;
        this._currentTerm = _currentTerm;
    }

    public String getCurrentTerm() {
        return _currentTerm;
    }

    public void setCurrentTerm(String _currentTerm) {
        this._currentTerm = _currentTerm;
    }

    // getting current week
    public String getCurrentWeek(){
        return this._currentWeek;
    }

    // setting current week
    public void setCurrentWeek(String _currentWeek){
        this._currentWeek = _currentWeek;
    }



    // getting ID
    public int getID(){
        // Returns 0 for a record built with the empty or the six-argument constructor until setID
        // is called.
        return this._id;
    }

    // setting id
    public void setID(int id){
        this._id = id;
    }

    // getting name
    public String getName(){
        return this._name;
    }

    // setting name
    public void setName(String name){
        this._name = name;
    }

    // getting code number
    public String getCodeNumber(){
        return this._code_number;
    }

    // setting code number
    public void setCodeNumber (String code_number){
        this._code_number = code_number;
    }


    // getting Scores
    public String getScores(){
        return this._scores;
    }

    // setting scores
    public void setScores(String scores){
        this._scores = scores;
    }
    // getting Courses
    public String getCourses(){
        return this._courses;
    }

    // setting Courses
    public void setCourses(String courses){
        this._courses = courses;
    }

}
